/*
 * Pairs a file with the name it should take, and checks list entries' own file names for a match,
 * ignoring case.
 */
package com.brirolio.misclib;

import java.io.File;
import java.util.List;

public class FileToZip {
    public File file;
    public String newname;

    public FileToZip(File f,String n){
        file=f;
        newname=n;
    }

    public static boolean exist(String s,List<FileToZip> list){
        if(list==null)return false;
        // A null or empty name counts as already present, and a null list never does.
        if(s!=null && !s.isEmpty()){
            for(int i=0;i<list.size();i++){
                if(list.get(i).file.getName().compareToIgnoreCase(s)==0)
                    return true;
            }
        }else return true;
        return false;
    }
}
