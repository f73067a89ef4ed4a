package com.jaldefen.pm.scheduler.batch.common;

public class Common {
   public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5725-T18\n(C)Copyright Example Corp. 2014-2016."
         + "\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
         + "\n\n";

   // Pads the key with the given char up to the requested length, or truncates it to that length.
   public static String completeString(String key, int hisLenght, char with) {
      // A null key is padded as the text "null". For example, ("ab", 4, '0') gives "ab00" and
      // ("abcdef", 4, '0') gives "abcd". A negative length throws from substring.
      if (key == null) {
         key = "null";
      }

      if (key.length() < hisLenght) {
         int diff = hisLenght - key.length();

         for(int i = 0; i < diff; ++i) {
            key = key + with;
         }
      } else {
         key = key.substring(0, hisLenght);
      }

      return key;
   }

   public static String endString() {
      return "";
   }
}
