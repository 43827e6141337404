/*
 * Holds three strings fixed at construction; each getter ignores its Object[] argument and returns
 * the stored value.
 */
package it.jalvedex.anticheat;

class NameTriple {

    private final String firstName;
    private final String secondName;
    private final String thirdName;

    NameTriple(String firstName, String secondName, String thirdName) {
        this.firstName = firstName;
        this.secondName = secondName;
        this.thirdName = thirdName;
    }

    final String getFirstName(Object[] args) {
        return firstName;
    }

    final String getSecondName(Object[] args) {
        return secondName;
    }

    final String getThirdName(Object[] args) {
        return thirdName;
    }
}
