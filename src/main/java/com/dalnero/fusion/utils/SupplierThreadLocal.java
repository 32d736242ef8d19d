/*
 * Lets a ThreadLocal take each thread's starting value from a Supplier, which is called on that
 * thread's first get.
 */
package com.dalnero.fusion.utils;

import java.util.function.Supplier;

/**
 * ThreadLocal que usa Supplier (Java 8+) para inicialização lazy
 */
final class SupplierThreadLocal extends ThreadLocal {
    private final Supplier initialValueSupplier;
    
    SupplierThreadLocal(Supplier initialValueSupplier) {
        this.initialValueSupplier = initialValueSupplier;
    }
    
    @Override
    protected Object initialValue() {
        return initialValueSupplier.get();
    }
}
