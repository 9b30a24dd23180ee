package nl.garririo.backplane.appbase.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import nl.garririo.backplanepublic.common.listeners.ListenerHandle;
import nl.garririo.backplanepublic.common.listeners.ListenerManager;
import nl.garririo.backplanepublic.common.listeners.Listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds implementations of a listener interface that hand each call on to the listeners of that
 * interface registered at a ListenerManager, skipping those whose filter refuses the call.
 */
public class CodeGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(CodeGenerator.class);

    /**
     * Calls the listeners in the caller's thread; an exception of a listener stops the round and
     * reaches the caller.
     */
    @SuppressWarnings("unchecked")
    public <T extends Listener> T createImplementation(ListenerManager manager, Class<T> listenerClass) {
        return (T) Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass }, (proxy, method, args) -> {
            call(manager.listenerIterator(listenerClass), method, args);
            return null;
        });
    }

    /**
     * Takes the listeners registered at the time of the call and calls them through
     * manager.dispatch; exceptions there are logged.
     */
    @SuppressWarnings("unchecked")
    public <T extends Listener> T createAsyncImplementation(ListenerManager manager, Class<T> listenerClass) {
        return (T) Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass }, (proxy, method, args) -> {
            Iterator<ListenerHandle> handles = manager.listenerIterator(listenerClass);
            manager.dispatch(() -> {
                try {
                    call(handles, method, args);
                } catch (Throwable e) {
                    LOGGER.error("", e);
                }
            });
            return null;
        });
    }

    private static void call(Iterator<ListenerHandle> handles, Method method, Object[] args) throws Throwable {
        // listenerIterator gives null when nothing is registered
        if (handles == null) {
            return;
        }
        while (handles.hasNext()) {
            ListenerHandle handle = handles.next();
            if (handle.getFilter() == null || handle.getFilter().accept(method, args)) {
                try {
                    method.invoke(handle.getListener(), args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
    }
}
