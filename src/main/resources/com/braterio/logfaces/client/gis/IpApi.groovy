import com.braterio.logfaces.server.core.LogFacesPlugin
import com.google.gson.Gson

/**
 * Turns IP addresses into map locations with a geolocation web service that answers
 * GET <service><ip> with JSON holding status, query (the address), lat, lon, city and country;
 * an empty address asks for the caller's own location. Answers are kept until a "refresh".
 *
 * handleEvents(null, null)          - JSON of this machine's location
 * handleEvents(null, [ips: "a,b"])  - list of JSON locations of those addresses
 * handleEvents(events, args)        - each event gets "gis.location", a JSON list of the
 *                                     locations of its host name
 */
class IpApi implements LogFacesPlugin {

    String service = System.getProperty('lfs.gis.service', 'http://ip-api.com/json/')
    Map<String, String> cache = [:]
    Gson gson = new Gson()

    String getName() { 'IP2Geolocation converter' }

    List<String> getArgs() { [] }

    Object validate(Map ctx) { true }

    Object handleEvents(List events, Map args) {
        if (args != null && 'true' == args.get('refresh')) {
            cache.clear()
        }
        if (events == null && args == null) {
            return lookup('')
        }
        if (events == null) {
            String ips = args.get('ips') ?: ''
            return ips.split(',').findAll { it }.collect { lookup(it) }.findAll { it != null }
        }
        events.each { event ->
            String location = lookup(event.hostName)
            if (location != null) {
                event.properties.put('gis.location', '[' + location + ']')
            }
        }
        return events.size()
    }

    String lookup(String ip) {
        if (cache.containsKey(ip)) {
            return cache.get(ip)
        }
        Map answer = null
        try {
            String text = new URL(service + ip).getText(connectTimeout: 5000, readTimeout: 5000)
            answer = gson.fromJson(text, Map)
        } catch (Exception e) {
            // no answer, or not JSON: this address gets no location, as on a failed status
        }
        String location = null
        if (answer?.status == 'success') {
            location = gson.toJson([ip: answer.query, lat: answer.lat, lon: answer.lon, city: answer.city, country: answer.country])
        }
        cache.put(ip, location)
        return location
    }
}
