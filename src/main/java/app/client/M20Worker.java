/*
 * Hands a URL to platformRequest, destroying the MIDlet when it must exit first; returns an empty
 * string or failure text.
 */
package app.client;

class M20Worker extends ScriptError {
    
    // Making requests.
    
    final String platformRequest(String url) {
        try {
            if (Main0.getMidlet().platformRequest(url))
                Main0.midlet.notifyDestroyed();
            return "";
        }
        catch (Exception e) {
            return "Failed to call, reason " + e + ", message " + e.getMessage();
        }
    }
    
}
