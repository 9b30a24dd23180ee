package nl.garririo.backplanepublic.common.listeners;

import java.lang.reflect.Method;

/**
 * Decides per call whether a registered listener receives it; a handle without a filter receives
 * every call.
 */
public interface Filter {

    /**
     * @param args the call's arguments, null for a method without parameters
     */
    boolean accept(Method method, Object[] args);
}
