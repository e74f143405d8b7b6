package tv.dalbenia.android.player;

import android.content.Context;
import android.os.Build;

import eu.inmite.android.fw.DebugLog;

import java.lang.reflect.InvocationTargetException;

import tv.dalbenia.android.api.model.StreamData;
import tv.dalbenia.android.util.VersionUtil;

/**
 * PlayerFactory is a factory pattern based helper class used for initializing IPlayer implementation. Selection is defined by the players available on the device, the Android OS version and the encryption of the media that the player should handle.
 */
public class PlayerFactory {

    /**
     * Returns a platform specific implementation of the IPlayer.
     * 
     * @param context
     *            context of the activity player will run in
     * @param url
     *            media URL
     * @param dataPath
     *            data path
     * @param port
     *            port
     * @param encryption
     *            type of encryption
     * @return valid player implementation
     * @throws NoCapablePlayerException
     *             if no capable player is available
     */
    public static IPlayer newPlayer(Context context, String url, String dataPath, String port, StreamData.Encryption encryption) throws NoCapablePlayerException {
        Class<?> playerClass = null;
        boolean smPlayerClassFound = false;
        boolean vomePlayerClassFound = false;
        try {
            // SMPlayer takes priority. Detection checks com.mot.playerapi.MotorolaMediaPlayer, but
            // the instance is built from com.motorola.SMPlayer, so both classes must be present.
            if (isSMPlayerAvailable()) {
                playerClass = Class.forName("com.motorola.SMPlayer");
                DebugLog.d("PlayerFactory", "SMPlayer");
                smPlayerClassFound = true;
                // SMPlayer gets the media url; VomePlayer below gets dataPath instead.
                return (IPlayer) playerClass.getConstructor(Context.class, String.class, String.class).newInstance(context, url, port);
            }

            // Without VomePlayer this throws ClassNotFoundException, which skips to the encryption
            // check below.
            playerClass = Class.forName("com.visualon.player.VomePlayer");
            DebugLog.d("PlayerFactory", "VomePlayer");
            vomePlayerClassFound = true;
            // From KitKat on, VomePlayer is found but not used. The flag stays true, so encrypted
            // streams there fail with SM_VERSION.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return (IPlayer) playerClass.getConstructor(Context.class, String.class, String.class).newInstance(context, dataPath, port);
            }

        } catch (ExceptionInInitializerError e) {
        } catch (ClassNotFoundException e) {
        } catch (IllegalArgumentException e1) {
            // Reflection failures are only logged and fall through to the same checks as a missing
            // class.
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }

        // The MediaPlayer-based Player cannot play encrypted streams. The reason records how far
        // detection got: UNKNOWN if SMPlayer existed, SM_VERSION if VomePlayer existed, ENCRYPTION
        // if neither did.
        if (encryption != StreamData.Encryption.NONE) {
            if (smPlayerClassFound) {
                throw new NoCapablePlayerException(NoCapablePlayerException.Reason.UNKNOWN);
            } else if (vomePlayerClassFound) {
                throw new NoCapablePlayerException(NoCapablePlayerException.Reason.SM_VERSION);
            } else {
                throw new NoCapablePlayerException(NoCapablePlayerException.Reason.ENCRYPTION);
            }
        }
        // Unencrypted streams fall back to Player, gated on VersionUtil.hasHoneycomb().
        if (VersionUtil.hasHoneycomb()) {
            DebugLog.d("PlayerFactory", "Player");
            return new Player();
        }
        throw new NoCapablePlayerException(NoCapablePlayerException.Reason.ANDROID_VERSION);
    }

    /**
     * Checks whether start over TV feature is supported on platform dependent implementation of the player.
     *
     * @return true if start over TV is supported
     */
    public static boolean startOverSupported() {
        if (isSMPlayerAvailable()) {
            return true;
        }
        return isVomePlayerAvailable();
    }

    /**
     * Checks whether Activity orientation changes result in notification sent to the components (Player).
     *
     * @return true if orientation changes should be handled in the player
     */
    public static boolean playerOrientationChangeSupported() {
        if (isSMPlayerAvailable()) {
            return true;
        }
        // The only false case is an available VomePlayer without SMPlayer.
        return (isVomePlayerAvailable() == false);
    }

    /**
     * Checks whether media controller has to be displayed prematurely.
     *
     * @return true if neither SMPlayer nor VomePlayer is available
     */
    public static boolean prematureMediaControllerDisplay() {
        return isSMPlayerAvailable() == false && isVomePlayerAvailable() == false;
    }

    /**
     * Checks whether VomePlayer is available depending on the Android OS version.
     *
     * @return true if the VomePlayer is available
     */
    private static boolean isVomePlayerAvailable() {
        boolean available = false;
        // Mirrors the KitKat cutoff in newPlayer so this check agrees with the player actually
        // chosen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                // Catching Exception covers ClassNotFoundException; Errors such as
                // ExceptionInInitializerError still propagate.
                Class.forName("com.visualon.player.VomePlayer");
                available = true;
            } catch (Exception e) {
            }
        }
        return available;
    }

    /**
     * Checks whether SMPlayer is available.
     *
     * @return true if the SMPlayer is available
     */
    public static boolean isSMPlayerAvailable() {
        boolean available = false;
        try {
            // Only checks that the class is present; newPlayer instantiates a different class.
            Class.forName("com.mot.playerapi.MotorolaMediaPlayer");
            available = true;
        } catch (Exception e) {
        }
        return available;
    }

    public static class NoCapablePlayerException extends Exception {

        public enum Reason {
            ANDROID_VERSION, SM_VERSION, ENCRYPTION, UNKNOWN
        }

        private final Reason reason;

        public NoCapablePlayerException(Reason reason) {
            this.reason = reason;
        }

        public Reason getReason() {
            return reason;
        }
    }

}
