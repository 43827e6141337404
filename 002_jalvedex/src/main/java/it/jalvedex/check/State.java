// The packet library's block state type (StateType), as StateRegistry holds its constants: it only keeps them.
package it.jalvedex.check;

public class State {
}
