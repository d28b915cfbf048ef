/*
 * Binds rows of the EBOOKS table to list items, one item per cursor row. newView inflates the
 * item_todo layout and bindView fills it: the title from TITLE, photographer name and mobile from
 * the JSON column, the image count from IMAGES, and a cover loaded from front.jpg in the book's
 * download folder named by CODE.
 */
package com.norrofen.ebook.ebookbytt;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cursor must carry an _id column, which DBHelper.getData supplies by aliasing ID.
 */
public class TodoCursorAdapter extends CursorAdapter {
    public TodoCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_todo, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // Find fields to populate in inflated template
            ImageView imgCover = (ImageView) view.findViewById(R.id.imgCover);
            TextView tvHead = (TextView) view.findViewById(R.id.tvHead);
            TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
            TextView tvContent2 = (TextView) view.findViewById(R.id.tvContent2);

            // Extract properties from cursor
            String name = cursor.getString(cursor.getColumnIndexOrThrow("TITLE"));

            String content = "";
            String strjson = cursor.getString(cursor.getColumnIndexOrThrow("JSON"));
            JSONObject objJSON;
            // If the JSON can't be parsed or lacks a key, content keeps what was added so far,
            // e.g. only the Photo By line when pmobile is absent.
            try {
                objJSON = new JSONObject(strjson);
                content += "Photo By: " + objJSON.getString("pname");
                content += "\nMob: " + objJSON.getString("pmobile");
            }catch (JSONException ex){
            }

            // Resolves to the app's external Download folder, then
            // downloadedEbooks/<CODE>/front.jpg.
            String path=context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath().toString();
            path+="/";
            path+="downloadedEbooks";
            String codePath=cursor.getString(cursor.getColumnIndexOrThrow("CODE"));
            path+="/"+codePath;
            path+="/front.jpg";

            // decodeFile returns null when the file is absent or not an image; width and height
            // then fall to 0.
            Bitmap bmp = BitmapFactory.decodeFile(path);
            int imgWidth=bmp==null?0:bmp.getWidth();
            int imgHeight=bmp==null?0:bmp.getHeight();
            // Scales the height by width/100; e.g. a 400x600 cover gives diff 4 and height 150,
            // while images under 100 px wide keep their height.
            int diff=imgWidth/100;
            if (diff > 0) {
                imgHeight=imgHeight/diff;
            }

            imgCover.setImageBitmap(bmp);
            imgCover.setMaxHeight(imgHeight);
            imgCover.setMaxHeight(100);

            tvHead.setText(name);
            tvHead.setTextSize(15);

            tvContent.setText(content);
            tvContent.setTextSize(12);

            // IMAGES is read as text, so the line reads e.g. 12 Images.
            content = cursor.getString(cursor.getColumnIndexOrThrow("IMAGES"))+" Images";
            tvContent2.setTextSize(8);
            tvContent2.setText(content);
        }catch(Exception ex){
            throw ex;
        }
    }
}
