package it.jalvedex.lpx.api.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The book and plugin-message checks merge the verdicts of their parts: the stronger one wins. */
class CheckResultTest {

    @Test
    void theStrongerVerdictWinsInEitherOrder() {
        assertEquals(CheckResult.DENY, CheckResult.merge(CheckResult.CHANGE, CheckResult.DENY));
        assertEquals(CheckResult.DENY, CheckResult.merge(CheckResult.DENY, CheckResult.ALLOW));
        assertEquals(CheckResult.CHANGE, CheckResult.merge(CheckResult.ALLOW, CheckResult.CHANGE));
        assertEquals(CheckResult.ALLOW, CheckResult.merge(CheckResult.ALLOW, CheckResult.ALLOW));
    }
}
