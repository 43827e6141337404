/*
 * Maps between state values and numeric ids, and reports a size.
 */
package it.jalvedex.check;

public interface StateIdMapper {

    int size();

    int stateToId(int state);

    int idToState(int id);

}
