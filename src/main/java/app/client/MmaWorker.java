/*
 * Plays one media clip at a time: mmaRequest reads the source bytes through Main0, closes any
 * player still held in the shared static field, then creates, realizes and starts a new one from
 * memory; mmaStop closes the held player. Both return an empty string on success or error text.
 */
package app.client;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class MmaWorker extends ScriptError {
        
    // Media.
    
    private static Player player;
    
    // Methods.
    
    protected final String mmaRequest(String url, String type) {
        try {
            final byte[] data = Main0.readSource(url, true);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            // An empty type string becomes null so Manager works out the content type from the
            // data itself.
            if (type.length() == 0) type = null;
            // Stop last player.
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            // Start player.
            player = Manager.createPlayer(stream, type);
            player.setLoopCount(1);
            player.realize();
            player.start();
            return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            return "Failed to start media, reason " + e + ", message " + e.getMessage();
        }
    }
    
    protected final String mmaStop() {
        try {
            // Stop player.
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            return "";
        }
        catch (Exception e) {
            return "Failed to stop media, reason " + e + ", message " + e.getMessage();
        }
    }
    
}
