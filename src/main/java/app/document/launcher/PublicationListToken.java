/*
 * Gives Gson the map type, Integer id to Publication, for index.json.
 */
package app.document.launcher;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class PublicationListToken extends TypeToken<HashMap<Integer, Publication>> {}
