/*
 * Checks JSON arguments for location watches and geofences, turns them into typed values and
 * stores geofences as JSON text that is read back leniently. It also builds event payloads and
 * decides which fixes to accept. parseWatch and parseGeofence report failures as Parsed.Bad with a
 * message instead of throwing. parseGeofence turns the relative expiresMs into an absolute
 * expiresAt using `now`, so expired, remainingMs and withAdded must be given times from the same
 * clock.
 */
package app.deft.bridge

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object LocationSpec {
  const val MIN_INTERVAL_MS = 10_000L
  const val MAX_INTERVAL_MS = 3_600_000L
  const val MAX_MIN_DISTANCE_M = 100_000.0
  const val MIN_RADIUS_M = 100.0
  const val MAX_RADIUS_M = 100_000.0
  const val MIN_EXPIRES_MS = 60_000L
  /**
   * 31,536,000,000 ms is 365 days of 86,400,000 ms each.
   */
  const val MAX_EXPIRES_MS = 31_536_000_000L
  const val MAX_WATCHES = 4
  const val MAX_GEOFENCES = 20
  const val ID_MAX = 64
  /**
   * The pattern's length limit of 64 is written out here, apart from ID_MAX, so changing one means
   * changing the other.
   */
  private val ID_PATTERN = Regex("^[A-Za-z0-9._-]{1,64}$")

  const val GPS = "gps"
  const val NETWORK = "network"

  // A finite JSON number, or null. Booleans and strings are rejected; so are
  // NaN and Infinity.
  private fun number(args: JsonObject, key: String): Double? {
    val p = args[key] as? JsonPrimitive ?: return null
    if (p.isString) return null
    // A boolean or JSON null primitive has content that does not parse as a double, so it returns
    // null here.
    val value = p.doubleOrNull ?: return null
    return if (value.isFinite()) value else null
  }

  // Present and not JSON null.
  private fun present(args: JsonObject, key: String): Boolean =
      args[key] != null && args[key] !is JsonNull

  /** Ids are 1 to [ID_MAX] letters, digits, '.', '_' or '-'. */
  fun validId(id: String?): Boolean = id != null && ID_PATTERN.matches(id)

  data class Watch(val intervalMs: Long, val minDistanceM: Float)

  /** [expiresAt] is an absolute time, fixed from `now` when the fence is parsed. */
  data class Geofence(
      val id: String,
      val lat: Double,
      val lng: Double,
      val radiusM: Float,
      val expiresAt: Long?,
  ) {
    // A fence counts as expired at the exact millisecond of expiresAt, not after it.
    fun expired(now: Long) = expiresAt != null && expiresAt <= now
    // -1 means no expiry. A fence already past its expiry still reports 1, so the result is never
    // 0 or negative: with expiresAt 1,000 and now 1,500 it gives 1.
    fun remainingMs(now: Long): Long = if (expiresAt == null) -1 else (expiresAt - now).coerceAtLeast(1)
  }

  sealed class Parsed<out T> {
    data class Ok<T>(val value: T) : Parsed<T>()
    data class Bad(val message: String) : Parsed<Nothing>()
  }

  fun parseWatch(args: JsonObject): Parsed<Watch> {
    val intervalMs = number(args, "intervalMs") ?: return Parsed.Bad("intervalMs must be a number")
    if (intervalMs < MIN_INTERVAL_MS || intervalMs > MAX_INTERVAL_MS) {
      return Parsed.Bad("intervalMs must be from $MIN_INTERVAL_MS to $MAX_INTERVAL_MS")
    }
    // A missing or JSON-null minDistanceM defaults to 0, but a present non-number value is
    // rejected.
    val minDistanceM =
        if (!present(args, "minDistanceM")) 0.0
        else number(args, "minDistanceM") ?: return Parsed.Bad("minDistanceM must be a number")
    if (minDistanceM < 0 || minDistanceM > MAX_MIN_DISTANCE_M) {
      return Parsed.Bad("minDistanceM must be from 0 to 100000")
    }
    // Range checks run on the double before toLong truncates it, so 10,000.9 passes and is stored
    // as 10,000.
    return Parsed.Ok(Watch(intervalMs.toLong(), minDistanceM.toFloat()))
  }

  fun parseGeofence(args: JsonObject, now: Long): Parsed<Geofence> {
    // The id must be a JSON string here, while decodeOne takes the content of any primitive.
    val id = (args["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    if (!validId(id)) {
      return Parsed.Bad("id must be 1 to $ID_MAX letters, digits, '.', '_' or '-'")
    }
    val lat = number(args, "lat") ?: return Parsed.Bad("lat must be a number")
    if (lat < -90 || lat > 90) return Parsed.Bad("lat must be from -90 to 90")
    val lng = number(args, "lng") ?: return Parsed.Bad("lng must be a number")
    if (lng < -180 || lng > 180) return Parsed.Bad("lng must be from -180 to 180")
    val radiusM = number(args, "radiusM") ?: return Parsed.Bad("radiusM must be a number")
    if (radiusM < MIN_RADIUS_M || radiusM > MAX_RADIUS_M) {
      return Parsed.Bad("radiusM must be from 100 to 100000")
    }
    var expiresAt: Long? = null
    if (present(args, "expiresMs")) {
      val expiresMs = number(args, "expiresMs") ?: return Parsed.Bad("expiresMs must be a number")
      if (expiresMs < MIN_EXPIRES_MS || expiresMs > MAX_EXPIRES_MS) {
        return Parsed.Bad("expiresMs must be from $MIN_EXPIRES_MS to $MAX_EXPIRES_MS")
      }
      // With now at 1,000,000 and expiresMs at 60,000, expiresAt is 1,060,000.
      expiresAt = now + expiresMs.toLong()
    }
    // validId is false for a null id, so id is non-null by this point.
    return Parsed.Ok(Geofence(id!!, lat, lng, radiusM.toFloat(), expiresAt))
  }

  /** null: without expired fences and one with the same id, [current] still holds [MAX_GEOFENCES] fences. */
  fun withAdded(current: List<Geofence>, fence: Geofence, now: Long): List<Geofence>? {
    // Expired fences are dropped, and so is any fence with the new id, so adding an existing id
    // replaces it. With 20 fences, one of which shares the new id, 19 are kept and the result has
    // 20.
    val kept = current.filterNot { it.expired(now) || it.id == fence.id }
    if (kept.size >= MAX_GEOFENCES) return null
    return kept + fence
  }

  fun encode(list: List<Geofence>): String =
      buildJsonArray {
            for (g in list) {
              add(
                  buildJsonObject {
                    put("id", g.id)
                    put("lat", g.lat)
                    put("lng", g.lng)
                    put("radiusM", g.radiusM)
                    // A missing expiresAt is left out, and decodeOne reads its absence as null.
                    if (g.expiresAt != null) put("expiresAt", g.expiresAt)
                  }
              )
            }
          }
          .toString()

  /** Malformed entries are dropped; the rest are kept. */
  fun decode(text: String?): List<Geofence> {
    if (text.isNullOrBlank()) return emptyList()
    // A parse error or a top-level value that is not an array gives an empty list.
    val array = runCatching { bridgeJson.parseToJsonElement(text) }.getOrNull() as? JsonArray ?: return emptyList()
    // distinctBy keeps the first fence for each id, and the cap of 20 is applied after duplicates
    // are removed.
    return array.mapNotNull(::decodeOne).distinctBy { it.id }.take(MAX_GEOFENCES)
  }

  private fun decodeOne(el: JsonElement): Geofence? {
    val o = el as? JsonObject ?: return null
    val id = (o["id"] as? JsonPrimitive)?.content?.takeIf { validId(it) } ?: return null
    val lat = (o["lat"] as? JsonPrimitive)?.doubleOrNull?.takeIf { it in -90.0..90.0 } ?: return null
    val lng = (o["lng"] as? JsonPrimitive)?.doubleOrNull?.takeIf { it in -180.0..180.0 } ?: return null
    val radiusM =
        (o["radiusM"] as? JsonPrimitive)?.doubleOrNull?.takeIf { it in MIN_RADIUS_M..MAX_RADIUS_M }
            ?: return null
    // Expiry is not checked against any clock here, so expired fences survive decoding until a
    // caller tests expired. An expiresAt that is absent or not an integer becomes null.
    return Geofence(id, lat, lng, radiusM.toFloat(), (o["expiresAt"] as? JsonPrimitive)?.longOrNull)
  }

  fun geofenceJson(g: Geofence): JsonObject =
      buildJsonObject {
        put("id", g.id)
        put("lat", g.lat)
        put("lng", g.lng)
        put("radiusM", g.radiusM)
        // Unlike encode, this writes expiresAt as JSON null when there is none.
        put("expiresAt", g.expiresAt)
      }

  fun geofencePayload(id: String, entering: Boolean): String =
      buildJsonObject {
            put("id", id)
            put("entering", entering)
          }
          .toString()

  data class Fix(
      val lat: Double,
      val lng: Double,
      val accuracy: Float?,
      val altitude: Double?,
      val speed: Float?,
      val bearing: Float?,
      val time: Long,
      val provider: String,
  )

  fun fixPayload(watchId: String, fix: Fix): String =
      buildJsonObject {
            put("watchId", watchId)
            put("lat", fix.lat)
            put("lng", fix.lng)
            // accuracy is always written, as null when unknown, whereas altitude, speed and
            // bearing are left out when null.
            put("accuracy", fix.accuracy)
            if (fix.altitude != null) put("altitude", fix.altitude)
            if (fix.speed != null) put("speed", fix.speed)
            if (fix.bearing != null) put("bearing", fix.bearing)
            put("time", fix.time)
            put("provider", fix.provider)
          }
          .toString()

  /** GPS always wins; network fills in only while GPS has been quiet for two intervals. */
  fun acceptFix(provider: String, now: Long, lastGpsAt: Long, intervalMs: Long): Boolean {
    if (provider == GPS) return true
    // A lastGpsAt of 0 means no GPS fix yet. With an interval of 10,000 and the last GPS fix at
    // 100,000, network fixes are accepted from now = 120,000 onward.
    return lastGpsAt == 0L || now - lastGpsAt >= 2 * intervalMs
  }
}
