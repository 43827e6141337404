/*
 * Holds one mutable transaction record, made of an identifying UUID, a double amount and the Kind
 * of operation, all set by the constructor and replaceable through setters.
 */
package it.jalvedex.check;

import java.util.UUID;

public class Transaction
{
    private UUID uuid;
    private double amount;
    private Kind operation;
    
    /**
     * Stores its arguments without any checks, so a null UUID or Kind, or a negative amount, is
     * kept as given.
     */
    public Transaction(final UUID uuid, final double amount, final Kind operation) {
        this.uuid = uuid;
        this.amount = amount;
        this.operation = operation;
    }
    
    public UUID getUUID() {
        return this.uuid;
    }
    
    public void setUUID(final UUID uuid) {
        this.uuid = uuid;
    }
    
    public double getAmount() {
        return this.amount;
    }
    
    public void setAmount(final double amount) {
        this.amount = amount;
    }
    
    public Kind getOperation() {
        return this.operation;
    }
    
    public void setOperation(final Kind operation) {
        this.operation = operation;
    }
}
