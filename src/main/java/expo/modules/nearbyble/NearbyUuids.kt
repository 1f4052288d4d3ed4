/*
 * Fixed identifiers for the Nearby service and its profile, card and notice characteristics, used
 * by both server and client.
 */
package expo.modules.nearbyble

import java.util.UUID

object NearbyUuids {
  val SERVICE: UUID = UUID.fromString("6e656172-6279-4e42-8000-000000000001")
  val PROFILE: UUID = UUID.fromString("6e656172-6279-4e42-8000-000000000002")
  val CARD: UUID = UUID.fromString("6e656172-6279-4e42-8000-000000000003")
  val NOTICE: UUID = UUID.fromString("6e656172-6279-4e42-8000-000000000004")
}
