/*
 * Options for reads; DEFAULT is the shared instance with no settings.
 */
package nl.miderel.bimworks.storage;

public class GetArgs {

    public static final GetArgs DEFAULT = new GetArgs();

}
