/*
 * Declares a configuration contract for checks. Each with-method takes an Object array and returns
 * a CheckContext, so calls can be chained, while getFlags, size, isEnabled and isExempt answer
 * queries.
 */
package it.jalvedex.anticheat;

public interface CheckContext
{
    ClickableItem[] getFlags(final Object[] p0);
    
    int size(final Object[] p0);
    
    CheckContext withAlert(final Object[] p0);
    
    boolean isEnabled(final Object[] p0);
    
    boolean isExempt(final Object[] p0);
    
    CheckContext withLimit(final Object[] p0);
    
    CheckContext withFlag(final Object[] p0);
    
    CheckContext withReset(final Object[] p0);
    
    CheckContext withDelay(final Object[] p0);
    
    CheckContext withTimeout(final Object[] p0);

    CheckContext withOptions(final Object... p0);
    
    CheckContext withLogging(final Object[] p0);
}
