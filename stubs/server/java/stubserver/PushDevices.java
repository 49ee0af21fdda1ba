/*
 * Part of the stand-in for the maker's HTTP services (see ReplacementServer): the push device
 * service (/devices/api/androidmobileapp/register and /unregister), where a logged-in consumer's
 * device posts its push registration id as JSON. The push service itself is a stand-in too, so
 * nothing is pushed from here.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import stubserver.ReplacementServer.Call;
import stubserver.ReplacementServer.Reply;

import static stubserver.ReplacementServer.ok;

final class PushDevices {
    private final Store mStore;
    /** The registered devices by device id, each with the id of the consumer it was registered for. */
    final Map<String, JsonObject> mDevices = new HashMap<>();

    PushDevices(Store store) {
        mStore = store;
    }

    /** Each needs the consumer's token. Register answers 201 for a new device and 200 for one registered before; unregister, 200. */
    Reply handle(Call call) {
        if (call.is("POST", "/devices/api/androidmobileapp/register")) {
            Store.Consumer consumer = mStore.consumerOfToken(call.headerOrNull("X-Pass-UserAuthorizationToken"));
            JsonObject device = call.json();
            device.add("ConsumerId", consumer.profile.get("ConsumerId"));
            if (Store.str(device, "DeviceId") == null || Store.str(device, "RegistrationId") == null) {
                throw ReplacementServer.error(400, ReplacementServer.INVALID_REQUEST_BODY, "The device id or registration id is missing.");
            }
            boolean added = mDevices.put(Store.str(device, "DeviceId"), device) == null;
            return added ? ReplacementServer.created(new JsonObject()) : ok(new JsonObject());
        }
        if (call.is("POST", "/devices/api/androidmobileapp/unregister")) {
            mStore.consumerOfToken(call.headerOrNull("X-Pass-UserAuthorizationToken"));
            mDevices.remove(Store.str(call.json(), "DeviceId"));
            return ok(new JsonObject());
        }
        throw ReplacementServer.notFound();
    }
}
