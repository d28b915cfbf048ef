/*
 * Holds a numeric id and a file name, with a status flag that starts false.
 */
package com.norrofen.ebook.ebookbytt;

public class FileStatus {
    public long Id=0;
    public String FileName="";
    boolean FStatus=false;

    public FileStatus (Long ID,String sFileName){
        Id=ID;
        FileName=sFileName;
    }
}
