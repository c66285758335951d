/*
 * Sorts the device's current audio output route and its active network connection into small
 * enums, each carrying a short lowercase label. Both methods read Android system services from the
 * given Context. They fall back to NONE when a service is unavailable or nothing is connected.
 */
package com.pelrorio.adman.variable;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class SystemServiceUtil {
   /**
    * Priority is Bluetooth SCO if it is on, then attached output devices with Bluetooth ahead of
    * wired, then speakerphone, else NONE.
    */
   public static AudioType getAudioType(Context context) {
      AudioManager audioManager = (AudioManager)context.getSystemService("audio");
      AudioType result = SystemServiceUtil.AudioType.NONE;
      if (audioManager == null) {
         return result;
      } else {
         AudioType scoType;
         if (audioManager.isBluetoothScoOn()) {
            scoType = SystemServiceUtil.AudioType.BLUETOOTH_SCO;
         } else {
            scoType = result;
         }

         result = scoType;
         if (scoType == SystemServiceUtil.AudioType.NONE) {
            // Flag 2 is AudioManager.GET_DEVICES_OUTPUTS, so only output devices are listed.
            AudioDeviceInfo[] devices = audioManager.getDevices(2);
            ArrayList list = new ArrayList();
            int i = 0;

            while(true) {
               // result is reset to scoType, which is NONE here, so an empty device list leaves
               // the result at NONE.
               result = scoType;
               if (i >= devices.length) {
                  break;
               }

               AudioDeviceInfo device = devices[i];
               if (device.getType() == 3) {
                  list.add(SystemServiceUtil.AudioType.WIRED_HEADSET);
               } else if (device.getType() == 4) {
                  list.add(SystemServiceUtil.AudioType.WIRED_HEADPHONES);
               } else if (device.getType() == 8) {
                  // Bluetooth devices go to index 0 while wired ones are appended; e.g. devices
                  // [wired headset, A2DP] give list [BLUETOOTH_A2DP, WIRED_HEADSET] and result
                  // BLUETOOTH_A2DP.
                  list.add(0, SystemServiceUtil.AudioType.BLUETOOTH_A2DP);
               } else if (device.getType() == 7) {
                  list.add(0, SystemServiceUtil.AudioType.BLUETOOTH_SCO);
               }

               ++i;
            }

            if (list.size() > 0) {
               result = (AudioType)list.get(0);
            }
         }

         // Speakerphone is checked only when no other route was found.
         if (result == SystemServiceUtil.AudioType.NONE && audioManager.isSpeakerphoneOn()) {
            result = SystemServiceUtil.AudioType.SPEAKER_PHONE;
         }

         return result;
      }
   }

   /**
    * No service, no active network or a disconnected one gives NONE. Wi-Fi (type 1) gives WIFI,
    * mobile (type 0) is classed by subtype, and any other type gives UNKNOWN.
    */
   public static NetworkType getNetworkType(Context context) {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
      NetworkType none = NetworkType.NONE;
      if (connectivityManager == null) {
         return none;
      } else {
         NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
         if (networkInfo != null) {
            if (!networkInfo.isConnected()) {
               return none;
            } else if (networkInfo.getType() == 1) {
               return NetworkType.WIFI;
            } else if (networkInfo.getType() != 0) {
               return NetworkType.UNKNOWN;
            } else {
               // Subtype codes fall into 2G, 3G and 4G groups; unlisted subtypes give UNKNOWN, and
               // V_G is never returned here.
               switch(networkInfo.getSubtype()) {
               case 1:
               case 2:
               case 4:
               case 7:
               case 11:
               case 16:
                  return NetworkType.II_G;
               case 3:
               case 5:
               case 6:
               case 8:
               case 9:
               case 10:
               case 12:
               case 14:
               case 15:
               case 17:
                  return NetworkType.III_G;
               case 13:
               case 18:
               case 19:
                  return NetworkType.IV_G;
               default:
                  return NetworkType.UNKNOWN;
               }
            }
         } else {
            return none;
         }
      }
   }

   public static enum NetworkType {
      NONE(""),
      WIFI("wifi"),
      II_G("2g"),
      III_G("3g"),
      IV_G("4g"),
      V_G("5g"),
      UNKNOWN("unk");

      /**
       * Short label for the value, e.g. "3g" for III_G.
       */
      public final String type;

      private NetworkType(String type) {
         this.type = type;
      }
   }

   public static enum AudioType {
      NONE(""),
      SPEAKER_PHONE("speakerphone"),
      BLUETOOTH_A2DP("bluetootha2dp"),
      BLUETOOTH_SCO("bluetoothsco"),
      WIRED_HEADSET("wiredheadset"),
      WIRED_HEADPHONES("wiredheadphones");

      /**
       * Short label for the route, e.g. "wiredheadset" for WIRED_HEADSET.
       */
      public final String type;

      private AudioType(String type) {
         this.type = type;
      }
   }
}
