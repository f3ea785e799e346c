/*
 * Lookup and persistence contract for Registration records, which are keyed by a Long timestamp
 * and a String external id. PayloadHandler matches incoming payloads with findByIdAndName. The
 * other members cover single-value and ranged updates, first, last, oldest and newest lookups,
 * schema and table name, and saving a token.
 */
package hu.meldalio.push.storage;

import hu.meldalio.push.model.Registration;

import java.util.List;

public interface SetupDao {

     Registration findById(Long timestamp);

     Registration findByName(String externalId);

     Registration findByIdAndName(Long timestamp, String externalId);

     Registration deleteById(Long timestamp);

     boolean deleteByName(String externalId);

     boolean insert(Registration payloadEntry);

     boolean updateValue(Registration setupEntry, String name);

     boolean updateWithRange(Registration setupEntry, String name, Long from, Long to);

     Registration findFirst();

     List<Registration> getSelectColumns();

     Registration findLast();

     Registration findOldest();

     Registration findNewest();

     String getSchema();

     Registration findByKey(String key);

     String getTableName();

     boolean saveToken(String token);
}
