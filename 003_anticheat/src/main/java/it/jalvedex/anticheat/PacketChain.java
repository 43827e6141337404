/*
 * Declares a chain contract in which every operation takes an untyped argument array; most of them
 * return a PacketChain, so calls can be chained.
 */
package it.jalvedex.anticheat;

public interface PacketChain
{

    ChainResult[] results(Object[] args);

    int count(Object[] args);

    PacketChain append(Object[] args);

    boolean isEmpty(Object[] args);

    boolean isComplete(Object[] args);

    PacketChain prepend(Object[] args);

    PacketChain reset(Object[] args);

    PacketChain apply(Object[] args);

    PacketChain merge(Object[] args);

    PacketChain clear(Object[] args);

    PacketChain update(Object[] args);

    PacketChain next(Object[] args);

}
