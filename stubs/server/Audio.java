package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the platform stand-in server (stubs/server): the audio service the app reads through its
 * "p4pAudio" parameter. download/list_v2/{appId}/{id} answers the audio list of a document: for an
 * issue of the catalogue the list of its place (data/audio/{place key}.json), for any other id (an
 * online section) data/audio/{id}.json, else 404. An item names the articles it reads
 * ("{issue}-{section}-{article}", as IssueFiles numbers them). files/{name} serves the small audio
 * files the lists point at ("{base}" in the lists is the host the request came in on, "{issue}" the
 * document id) as files/{uuid}/{media id}: a file is named by its item's uuid, and the URL ends in
 * the item's media id (its first article id), since the app takes an item's URL's last segment
 * (its guid) for its media id and finds it again by uuid or article id.
 */
final class Audio {

    private final File dir;
    private final Catalogue catalogue;

    Audio(File dataDir, Catalogue catalogue) {
        this.dir = new File(dataDir, "audio");
        this.catalogue = catalogue;
    }

    /** The list for a document id, or null when the service has none. */
    String list(int id, String base) throws IOException {
        Catalogue.Issue issue = catalogue.findIssue(id % 1000 / 10, id);
        File f = new File(dir, (issue != null ? issue.group.get("key") : Integer.toString(id)) + ".json");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{base}", base).replace("{issue}", Integer.toString(id)) : null;
    }
}
