/*
 * Contract for routing updates to registered listeners. Registrations are keyed by client,
 * registration, registration id, endpoint and session. An endpoint's entries can be dropped in one
 * call, and public listeners can be listed by client, response type and name. Only register
 * declares ResponseRouterException.
 */
package nl.garririo.backplanepublic.common.library;

import java.util.UUID;

import nl.garririo.backplanepublic.common.EndPointId;
import nl.garririo.backplanepublic.common.Registration;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.RoutingRecord;
import nl.garririo.backplanepublic.common.Session;
import nl.garririo.backplanepublic.common.UpdateInterface;

public interface ResponseRouterInterface {
    void register(UUID clientId, Registration registration, UUID registrationId, EndPointId endPointId, Session session) throws ResponseRouterException;

    void unregister(UUID clientId, Registration registration, UUID registrationId, EndPointId endPointId, Session session);

    void route(UpdateInterface update);

    void unregisterEndPoint(EndPointId endPointId);

    Iterable<RoutingRecord> listPublicListeners(UUID clientId, ResponseType responseType, String name);


}
