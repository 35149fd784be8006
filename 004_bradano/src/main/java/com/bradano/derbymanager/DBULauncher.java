/*
 * Works out a database path and opens a DerbyManagerFrame with it. The path comes from a -d:
 * option or, with no arguments, from the working directory; it stays null if no argument or
 * directory rule supplies one.
 */
package com.bradano.derbymanager;

public class DBULauncher {

    public static void main(String[] args) {
        String path = null;
        if (args != null && args.length > 0) {
            
            for (int i=0; i < args.length; i++){
                
               String temp = args[i].trim();
               // A plain argument is joined with a space onto a path already set by -d:, so
               // -d:C:\My followed by Data gives C:\My Data; a plain argument seen before any -d:
               // is dropped.
               if (!temp.startsWith("-")){
                if (path != null){
                path = path + " " + temp;
              }
             }
            else{
                  if (temp.startsWith("-d:") && temp.length() > 3){
                    path = temp.substring(3);
                 }
               }
           }
        }
        else {
              
              String dir = System.getProperty("user.dir");
              int index = 0;
              if (dir.endsWith("bin") || dir.endsWith("lib")) {
                  // find the trailing "bin" or "lib" directory name
                  if (dir.endsWith("bin")) {
                      index = dir.indexOf("bin");
                      // Steps forward to the last bin in the path; for example, C:\bin\x\bin finds
                      // 3, then 9, and stops because 9 is not below 12 minus 3.
                      while (index < dir.length() - "bin".length()) {
                          index = dir.indexOf("bin", index + 1);
                      }
                  } else {
                      index = dir.indexOf("lib");
                      while (index < dir.length() - "lib".length()) {
                          index = dir.indexOf("lib", index + 1);
                      }

                  }
                  // Replaces the trailing bin or lib directory; for example, C:\app\bin gives
                  // C:\app\keys\admin.
                  path = dir.substring(0, index) + "keys\\admin";
              } else {
                  if (dir.indexOf("i2emfw") > 0) {
                      path = dir.substring(0, dir.indexOf("i2emfw")) + "i2emfw\\db";
                  } else if (dir.indexOf("i2pmfw") > 0) {
                      path = dir.substring(0, dir.indexOf("i2pmfw")) + "i2pmfw\\pdb";
                  } else if (dir.lastIndexOf("es") > 0) {
                      path = dir.substring(0, dir.lastIndexOf("es")) + "es/db";
                  }
              }       
        }
      new DerbyManagerFrame(path);
    }  
   
}
