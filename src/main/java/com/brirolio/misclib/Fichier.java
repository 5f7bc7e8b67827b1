/*
 * Scans one directory for files whose names pass an extension filter and merges them into an
 * existing array of list entries. hasextension decides whether a name matches, and listfichiers
 * calls it twice over the same listing. The first pass counts the new matches, and the second
 * inserts each one in name order after copying the old entries. A file already in the array with
 * the same name (ignoring case) and the same length is skipped. When nothing new is found, or the
 * directory cannot be listed, the caller's array is returned unchanged, even if it is null.
 */
package com.brirolio.misclib;

import java.io.File;

public class Fichier extends Liste {
    public File file=null;
    public boolean prive=true;
    public int size=0;

    /**
     * Only the file name is lowercased; entries of a ';'-separated filter are compared as given.
     * The exception is .jpg, which also accepts .jpeg.
     */
    public static boolean hasextension(String string, String extensions){
        string=string.toLowerCase();
        if(extensions.equalsIgnoreCase(".*"))
            return true;
        // The codes ".#" and ".£" each stand for a fixed set of extensions.
        if(extensions.equalsIgnoreCase(".#")){
            if(string.endsWith(".png"))return true;
            if(string.endsWith(".jpg"))return true;
            if(string.endsWith(".jpeg"))return true;
            if(string.endsWith(".mp3"))return true;
            if(string.endsWith(".mp4"))return true;
            if(string.endsWith(".dat"))return true;
            if(string.endsWith(".xml"))return true;
            if(string.endsWith(".pdf"))return true;
            return false;
        }
        if(extensions.equalsIgnoreCase(".£")){
            if(string.endsWith(".pdf"))return true;
            if(string.endsWith(".gpx"))return true;
            return false;
        }
        String exts[]=(extensions.split(";"));
        for(int i=0;i<exts.length;i++){
            // Text before the first '*' must start the name and text after it must end it, so
            // "img*.png" matches "img01.png" but not "photo.png".
            if(exts[i].contains("*")){
                String prefixe=exts[i].substring(0,exts[i].indexOf('*'));
                String suffixe=exts[i].substring(exts[i].indexOf('*')+1);
                if(suffixe.equalsIgnoreCase(".jpg")){
                    if((string.endsWith(".jpg") || string.endsWith(".jpeg")) && (string.startsWith(prefixe)))
                        return true;
                }else if(string.endsWith(suffixe) && (string.startsWith(prefixe)))
                    return true;
            }else if(exts[i].equalsIgnoreCase(".jpg")){
                if(string.endsWith(".jpg") || string.endsWith(".jpeg"))
                    return true;
            }else if(string.endsWith(exts[i]))return true;
        }
        return false;
    }

    public static Fichier[] listfichiers(File directory, String extensions,Fichier[] fichiers,boolean prive,ParamRunnable callback,ParamRunnable callback2) {
        File[] f =directory.listFiles();
        if(f ==null)return fichiers;
        int nb=0;
        Fichier[] newfichiers;
        for(int i=0;i<f.length;i++){
            // First pass: count the matching files not already present, so the new array can be
            // sized exactly.
            if(f[i].isFile() && hasextension(f[i].getName().toLowerCase(),extensions)){
                int j=0;
                if(fichiers!=null) {
                    //recherche si le fichier est déjà compris dans fichiers [] (nom et taille identique)  => mise à jour "manuelle"
                    for(j=0;j<fichiers.length;j++)
                        if(fichiers[j].file!=null && fichiers[j].file.getName().compareToIgnoreCase(f[i].getName()) == 0 && fichiers[j].file.length() == f[i].length())
                            break;
                    // If the search stopped early, a matching name and size were found, so the
                    // file is not new.
                    if(j!=fichiers.length)continue;
                }
                nb++;
            }
        }

        // If nothing is new, no copy is made and the same array comes back.
        if(nb==0)return fichiers;

        int elements=0;
        if(fichiers!=null){
            // Old entries keep their order at the front, and elements tracks how many slots are
            // filled.
            newfichiers=new Fichier[fichiers.length+nb];
            for(int i=0;i<fichiers.length;i++)
                newfichiers[i]=fichiers[i];
            elements=fichiers.length;
        }else
            newfichiers=new Fichier[nb];
        for(int i=0;i< f.length;i++) {
            if (f[i].isFile() && hasextension(f[i].getName().toLowerCase(), extensions)) {
                int j=0;
                if(fichiers!=null) {
                    //recherche si le fichier est déjà compris dans fichiers [] (nom et taille identique)  => mise à jour "manuelle"
                    for(j=0;j<fichiers.length;j++)
                        if(fichiers[j].file!=null && fichiers[j].file.getName().compareToIgnoreCase(f[i].getName()) == 0 && fichiers[j].file.length() == f[i].length())
                            break;
                    // The same duplicate test as the first pass, so exactly nb files get through.
                    if(j<fichiers.length)continue;
                }
                //insertion ordonée
                for(j=0;j<elements;j++){
                    if(newfichiers[j].file!=null && newfichiers[j].file.getName().compareToIgnoreCase(f[i].getName())>0){
                        // Example: with a, c, d filled (elements=3) and b arriving, j=1, k=0
                        // copies slot 2 to 3, then k=1 copies slot 1 to 2, and b goes into slot 1.
                        for(int k=0;k<elements-j;k++)
                            newfichiers[elements-k]=newfichiers[elements-k-1];
                        break;
                    }
                }
                newfichiers[j]=new Fichier();
                newfichiers[j].file= f[i];
                newfichiers[j].prive=prive;
                newfichiers[j].text=newfichiers[j].file.getName().toLowerCase();
                // Image files get the File itself in obj, but only for private listings.
                if((hasextension(newfichiers[j].text.toLowerCase(),".jpg") || hasextension(newfichiers[j].text.toLowerCase(),".png")) && prive)newfichiers[j].obj=newfichiers[j].file;
                // The size in bytes, then the modification time as formatted by
                // Misc.timestampdate, each followed by a newline.
                newfichiers[j].text2=newfichiers[j].file.length()+" octets\n"+ Misc.timestampdate(newfichiers[j].file.lastModified(),0)+"\n";
                if(newfichiers[j].prive)newfichiers[j].text2+="Local";
                newfichiers[j].coul=-1;
                newfichiers[j].nameimg="btn_charger.png";
                if(callback!=null) {
                    newfichiers[j].nameimg2="btn_effacer.png";
                    newfichiers[j].call=callback;
                    // setparam is called on the same callback object for each new file in turn.
                    callback.setparam(newfichiers[j].file);
                }
                if(callback2!=null) {
                    newfichiers[j].nameimg3="btn_share.png";
                    newfichiers[j].call2=callback2;
                    callback2.setparam(newfichiers[j].file);
                }
                elements++;
            }
        }
        return newfichiers;
    }
}
