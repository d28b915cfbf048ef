/*
 * Lets the user fetch a picture eBook by security code, store it on the device, then open, delete
 * or share it. A download click calls CallAPIGet, which keeps the server reply in objJSON. On
 * success, PostAPI queues one DownloadManager request per page image into the app's external
 * downloads folder and records each request id in fStat. The onComplete receiver marks each
 * finished id and advances the progress bar. Once every request is done, it saves the book row
 * through DBHelper and rebinds the list. List taps open WebViewActivity with the stored book data,
 * and the long-press menu deletes a book with its folder or shares it by intent, link dialog or a
 * mail call to the same server.
 */
package com.norrofen.ebook.ebookbytt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class myEbooks extends Activity {

    private final String TAG = "myEbooks";
    private ListView lstView;
    private EditText txtSecurityCode, txteBookWebsite;
    private
    Button btnDownload;
    private TextView tvText;
    /**
     * Row id picked from the long-press menu. It is set before the confirm dialog is shown and
     * read when Yes is pressed, because the dialog listener has no other way to learn which row
     * was chosen.
     */
    long Del_Id = 0;
    DBHelper dbHelper;
    Cursor todoCursor;
    ArrayAdapter listAdaptor;
    ProgressBar pbStatus;
    /**
     * State of the verify call: -1 before any call and 1 while the request is pending. It becomes
     * 2 when the server answered with a non-zero status, and 3 on a server error, an unparsable
     * reply or a network failure. Only 2 leads to PostAPI.
     */
    int APICallStatus = -1;
    /**
     * Last parsed reply of the verify call. PostAPI reads the file list and paths from it, and
     * onComplete reads the book fields it saves to the database.
     */
    JSONObject objJSON;
    String APIUrl, APIUrlM;
    String APPUrl;
    LinearLayout topsection;
    ImageButton imgAdd;
    Context context = this;
    /**
     * Created on first use and shared by the verify call and the mail call.
     */
    RequestQueue queue;

    /**
     * One entry per queued download of the current book, holding the DownloadManager id, the file
     * name and a done flag. PostAPI clears and refills it, and onComplete marks its entries.
     */
    List<FileStatus> fStat = new ArrayList<FileStatus>();
    StringBuilder log = new StringBuilder();

    /**
     * Runs for each finished DownloadManager request while registered. PostAPI registers it before
     * the first request is queued. It is unregistered on the first failed download or once all
     * files are done.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {

        public void onReceive(Context ctxt, Intent intent) {
            try {
                // The id that enqueue returned in PostAPI, or -1 when the extra is absent.
                long download_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                FileStatus fst = GetFStatById(download_id);
                // Checks the real outcome, because the completion broadcast is also sent for
                // failed downloads. done is false when the row is gone or its status is anything
                // but successful.
                Cursor dl = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(download_id));
                boolean done = dl.moveToFirst() && dl.getInt(dl.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                dl.close();
                if (!done) {
                    // One failed file stops tracking for the whole book. Removing the receiver
                    // means later completions of this batch are ignored, and the thrown message is
                    // shown as a toast by the catch at the end.
                    unregisterReceiver(onComplete);
                    throw new Exception("Download failed: " + fst.FileName);
                }
                fst.FStatus = true;
                log.append("\n" + "COMPLETED...." + fst.FileName);
                tvText.setText(log.toString());

                // Example: with 24 files and 6 marked done, 6*100/24 gives 25.
                int DownloadPercent = GetDownloadPercent();
                pbStatus.setProgress(DownloadPercent);

                tvText.setText("Downloading... " + Integer.toString(DownloadPercent) + "%");

                // Read before the field is cleared below, so the saved row keeps the code the book
                // was fetched with.
                String Security_Code = txtSecurityCode.getText().toString();

                // Integer division gives 100 only when every tracked file is done, so the book is
                // saved only after the last file of the batch.
                if (DownloadPercent == 100) {
                    unregisterReceiver(onComplete);
                    //Ebook save
                    txtSecurityCode.setText("");
                    tvText.setText("Downloading Complete..." + Integer.toString(DownloadPercent) + "%");

                    String Book_Id = "";
                    String Book_Title = "";
                    String Book_Location = "";
                    int Book_Height = 0;
                    int Book_Width = 0;
                    int Book_Images = 0;
                    // The sizes and count arrive as JSON strings and are parsed with
                    // Integer.parseInt. A non-numeric value throws NumberFormatException, which
                    // this inner catch does not take, so it reaches the outer catch and no row is
                    // saved.
                    if (objJSON != null) {
                        try {
                            Book_Id = objJSON.getString("albumcode");
                            Book_Title = objJSON.getString("albumtitle");
                            Book_Location = Book_Id;
                            Book_Height = Integer.parseInt(objJSON.getString("height"));
                            Book_Width = Integer.parseInt(objJSON.getString("width"));
                            Book_Images = Integer.parseInt(objJSON.getString("images"));
                        } catch (JSONException e) {
                            Toast.makeText(myEbooks.this, "Error reading json: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    // The return value picks the message: 0 is a failed save, 1 a saved book (the
                    // code-entry section is hidden too), and 2 is reported as already existing.
                    int result = dbHelper.insertData(APIUrlM, Book_Id, Security_Code, Book_Title, Book_Location, Book_Height, Book_Width, Book_Images, objJSON.toString());

                    if (result == 0) {
                        Toast.makeText(myEbooks.this, "Ebook Save Failed", Toast.LENGTH_SHORT).show();
                    } else if (result == 1) {
                        Toast.makeText(myEbooks.this, "Ebook Saved", Toast.LENGTH_SHORT).show();
                        topsection.setVisibility(View.GONE);
                    } else if (result == 2) {
                        Toast.makeText(myEbooks.this, "Ebook already exists", Toast.LENGTH_SHORT).show();
                    }
                    // Rebinds so a newly stored row shows up in the list.
                    BindListView();
                }
            }
            catch (Exception ex)
            {
                Toast.makeText(myEbooks.this.context, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        APPUrl = getResources().getString(R.string.app_url);

        APIUrlM = getResources().getString(R.string.api_url);

        // CallAPIGet appends the URL-encoded security code straight after securitycodePar=, so
        // that parameter must stay last in this prefix.
        APIUrl = "https://" + APIUrlM + "/call?callFrom=" + getResources().getString(R.string.app_secret) + "&securitycodePar=";

        // The SDK is initialized here so the ShareDialog used from the long-press menu can be
        // created later.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        setContentView(R.layout.activity_my_ebooks);

        // Closes the login screen through its static instance. Any exception, such as an unset
        // instance, is swallowed so startup continues.
        try {
            Login.instance.finish();
        } catch (Exception ex) {
        }

        imgAdd = (ImageButton)findViewById(R.id.imgAdd);
        topsection = (LinearLayout)findViewById(R.id.topsection);
        // The code-entry section starts hidden. imgAdd toggles it, and a successful save hides it
        // again.
        topsection.setVisibility(View.GONE);

        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    if(topsection.getVisibility()==View.VISIBLE) {
                        topsection.setVisibility(View.GONE);
                    }
                    else {
                        topsection.setVisibility(View.VISIBLE);
                    }
                }
                catch(Exception ex) {
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        dbHelper = new DBHelper(this);

        txtSecurityCode = (EditText) findViewById(R.id.txtSecurityCode);
        btnDownload = (Button) findViewById(R.id.btnDownload);

        tvText = (TextView) findViewById(R.id.tvText);

        pbStatus = (ProgressBar) findViewById(R.id.pbStatus);
        Drawable drawable = getResources().getDrawable(R.drawable.custom_progressbar);
        pbStatus.setProgressDrawable(drawable);

        lstView = (ListView) findViewById(R.id.lst);
        // Fills the list before the listeners are attached. BindListView also registers the list
        // for the long-press menu.
        BindListView();

        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long ID) {
                String Book_Id = "";
                String Book_Title = "";
                String Book_Location = "";
                int Book_Height=0;
                int Book_Width=0;
                int Book_Images=0;
                // ID is the adapter's row id for the tapped item, used to reload the full row. If
                // no row matches, empty strings and zeros are passed to the viewer.
                Cursor cursor = dbHelper.getData("ID=" + String.valueOf(ID), 1);
                if (cursor.moveToNext()) {
                    Book_Id = cursor.getString(cursor.getColumnIndexOrThrow("CODE"));
                    Book_Title = cursor.getString(cursor.getColumnIndexOrThrow("TITLE"));
                    Book_Location = cursor.getString(cursor.getColumnIndexOrThrow("LOCATION"));
                    // Height, width and page count are stored as text and parsed back to int here.
                    Book_Height = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("HEIGHT")));
                    Book_Width = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("WIDTH")));
                    Book_Images = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("IMAGES")));
                }
                cursor.close();
                Intent intent = new Intent(myEbooks.this.context, WebViewActivity.class);
                String base = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath().toString();
                String strCurrentEbookDir = "/downloadedEbooks/";
                strCurrentEbookDir = ("file://" + base + "/" + strCurrentEbookDir).replaceAll("/", "~");

                Book_Location = strCurrentEbookDir;
                intent.putExtra("BookId", Book_Id);
                intent.putExtra("BookTitle", Book_Title);
                intent.putExtra("CurrentEbookDir", Book_Location);
                intent.putExtra("BookHeight", Book_Height);
                intent.putExtra("BookWidth", Book_Width);
                intent.putExtra("BookImages", Book_Images);
                Toast.makeText(myEbooks.this, "Opening eBook: " + Book_Title, Toast.LENGTH_SHORT).show();
                startActivity(intent);
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {

                    // An empty code stops here, without touching the progress bar or calling the
                    // server.
                    if (txtSecurityCode.getText().toString().isEmpty()) {
                        Toast.makeText(myEbooks.this.context, "Please enter a security code", Toast.LENGTH_LONG).show();
                        tvText.setText("Please enter a security code");
                    } else {
                        //to show progress
                        pbStatus.setMax(100);
                        // Reset to 0 of 100 so the percent values from onComplete map straight
                        // onto the bar.
                        pbStatus.setProgress(0);
                        tvText.setText("");

                        CallAPIGet();

                    }

                }
                catch(Exception ex)
                {
                    Toast.makeText(myEbooks.this.context, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_ebooks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    public static boolean isDownloadManagerAvailable(Context context) {
        // True on API level 9 and above, where DownloadManager is present.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    //to check whether external storage is writable.
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    //to check whether external storage is readable.
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only media also counts as readable, while the writable check above accepts only
        // fully mounted media.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    //isFileExists
    private boolean isFileExists(String filename) {
        File folder1 = new File(filename);
        return folder1.exists();
    }

    //Delete File function
    private boolean deleteFileNow(String filename) {
        File folder1 = new File(filename);
        // Returns false when the file is absent or cannot be removed. A directory is removed only
        // when it is empty.
        return folder1.delete();
    }

    // Method to get FStat by download id
    FileStatus GetFStatById(long Id) {
        // Linear search that returns the first entry with this download id, or null when PostAPI
        // did not queue that id in the current batch.
        FileStatus fst = null;
        for (int i = 0; i < fStat.size(); i++) {
            if (fStat.get(i).Id == Id) {
                fst = fStat.get(i);
                break;
            }
        }
        return fst;
    }

    //to get download percent
    int GetDownloadPercent() {
        int CompleteCount = 0;

        for (int i = 0; i < fStat.size(); i++) {
            if (fStat.get(i).FStatus == true) {
                CompleteCount++;
            }
        }
        // Integer division truncates: 23 of 24 gives 2300/24 = 95, so 100 appears only when every
        // entry is done.
        int DownloadPercent = (CompleteCount * 100) / fStat.size();
        return DownloadPercent;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Every registered view gets the same menu. Only the list is registered, by BindListView.
        inflater.inflate(R.menu.list_item_menu, menu);
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        // Del_Id was set in onContextItemSelected before this dialog opened. The
                        // row's code names the book's folder under downloadedEbooks.
                        String BookId = dbHelper.getCode("ID='" + String.valueOf(Del_Id) + "'", 1);

                        String base = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath().toString() + "/downloadedEbooks";
                        String strCurrentEbookDir = base + "/" + BookId;
                        File dir = new File(strCurrentEbookDir);
                        // The folder is removed only if it is a directory whose canonical path
                        // lies below base. A code containing '..' therefore cannot point the
                        // recursive delete outside the ebook folder.
                        if (dir.isDirectory() && isInsideDir(new File(base), dir)) {
                            deleteRecursive(dir);
                        }

                        // The row is deleted even when no folder was found, so a book whose files
                        // are gone can still leave the list.
                        dbHelper.deleteDataById(Del_Id);

                        Toast.makeText(myEbooks.this, "Ebook Deleted", Toast.LENGTH_SHORT).show();
                        BindListView();
                    }
                    catch (Exception ex){
                        Toast.makeText(myEbooks.this.context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * Copy of the long-pressed row's code for the email dialog's OK listener. The local Book_Id is
     * reassigned, so the anonymous listener cannot capture it. The listener reads this field at
     * the moment OK is pressed.
     */
    String Book_IdN;
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // info.id is the adapter's row id, the same value used as ID in the database queries.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String Book_Id = "";
        String Security_Code = "";
        String Album_Title = "";

        // The row is loaded before the switch because the actions need its code, pass or title. If
        // no row matches, these stay empty strings.
        Cursor cursor = dbHelper.getData("ID="+String.valueOf(info.id), 1);
        if(cursor.moveToNext())
        {
            Book_Id = (cursor.getString(cursor.getColumnIndexOrThrow("CODE")));
            Book_IdN = Book_Id;
            Security_Code = (cursor.getString(cursor.getColumnIndexOrThrow("PASS")));
            Album_Title = (cursor.getString(cursor.getColumnIndexOrThrow("TITLE")));
            Album_Title = "View my ebook - " + Album_Title;
            String ebJson = cursor.getString(cursor.getColumnIndexOrThrow("JSON"));
            Log.d(TAG, "JSON:" + ebJson);
        }
        cursor.close();

        // Caption sent with the image shares. It carries the stored security code along with the
        // site address.
        String ShareCaption = "View my ebook on www." + APPUrl + "\nPass:" + Security_Code;
        String strPass = "Pass:" + Security_Code;
        String base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath().toString() + "/downloadedEbooks";

        // front.jpg in the book's folder is sent as the image. PostAPI writes that name in its
        // numbered-page layout.
        String pathName = base + "/" + Book_Id + "/" + "front.jpg";
        Uri picUri = Uri.fromFile(new File(pathName));

        Log.d(TAG, "Book_Id:" + Book_Id);
        switch(item.getItemId()) {
            case R.id.delete_id:

                // Only records the row here. The delete itself runs in dialogClickListener if Yes
                // is chosen.
                Del_Id = info.id;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you sure you want to delete?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

                break;

            case R.id.share_whataspp_id:

                Intent shareCaptionIntent = new Intent(Intent.ACTION_SEND);
                // Pinned to a single package. When that app is missing, startActivity throws
                // ActivityNotFoundException, which is caught below and shown as a toast.
                shareCaptionIntent.setPackage("com.whatsapp");
                shareCaptionIntent.setType("image/jpeg");
                shareCaptionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                shareCaptionIntent.putExtra(Intent.EXTRA_STREAM, picUri);
                shareCaptionIntent.putExtra(Intent.EXTRA_TEXT,ShareCaption);
                shareCaptionIntent.putExtra(Intent.EXTRA_SUBJECT,ShareCaption);
                shareCaptionIntent.putExtra(Intent.EXTRA_TITLE, ShareCaption);
                Log.d(TAG, "Starting share Activity");
                try {
                    startActivity(shareCaptionIntent);
                } catch (ActivityNotFoundException ex) {
                    Log.d(TAG, ex.getMessage());
                    Toast.makeText(context, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.share_gmail_id:

                Intent shareGmailIntent = new Intent(Intent.ACTION_SEND);
                shareGmailIntent.setPackage("com.google.android.gm");
                shareGmailIntent.setType("image/jpeg");
                shareGmailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                //create File
                File destfile = null;
                try {
                    destfile = new File(pathName);
                } catch (Exception e) {
                }

                shareGmailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(destfile.getAbsoluteFile()));
                shareGmailIntent.putExtra(Intent.EXTRA_SUBJECT,Album_Title);
                shareGmailIntent.putExtra(Intent.EXTRA_TEXT,ShareCaption);
                try {
                    startActivity(shareGmailIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "Gmail has not been installed.", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.share_facebook_id:

                try {
                    String strShareUrl = "http://" + APPUrl + "/" + getResources().getString(R.string.sharing_page) + "?SharingCode=" + Book_Id;
                    Log.d(TAG, "strShareUrl:" + strShareUrl);
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(strShareUrl))
                            .build();
                ShareDialog shareDialog = new ShareDialog(this);
                // AUTOMATIC lets the SDK choose how the dialog is shown. Any exception in this
                // case is only logged.
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                Log.d(TAG, "ShareApi shared");
                }
                catch(Exception e)
                {
                    Log.d(TAG, e.getMessage());
                }

                break;

            case R.id.share_email_id:
                AlertDialog.Builder abuilder = new AlertDialog.Builder(this);
                abuilder.setTitle("Share via email");
                // Set up the input
                View viewInflated = LayoutInflater.from(this).inflate(R.layout.text_input_mail, (ViewGroup) findViewById(android.R.id.content), false);
                // Set up the input
                final EditText txtToEmailId = (EditText)viewInflated.findViewById(R.id.txtToEmailId);
                abuilder.setView(viewInflated);

                // Set up the buttons
                abuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The address is sent as typed. CallAPIMailTo URL-encodes it together with
                        // the code held in Book_IdN at the moment OK is pressed.
                        String to_mail = txtToEmailId.getText().toString();
                        //share to mailTo
                        CallAPIMailTo(to_mail, Book_IdN);
                    }
                });
                abuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                abuilder.show();
                break;

        }
        // Falls through to the default handling after every case, including ids not listed.
        return super.onContextItemSelected(item);
    }

    /**
     * Depth first: children are removed before their directory, because File.delete removes only
     * an empty directory.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {

                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    void BindListView() {
        try {
            Cursor oldCursor = todoCursor;
            // The new cursor stays open while the adapter uses it and is closed on the next
            // rebind.
            todoCursor = dbHelper.getData("", 0);
            TodoCursorAdapter todoAdapter = new TodoCursorAdapter(this, todoCursor, 0);
            lstView.setAdapter(todoAdapter);
            // The old cursor is closed only after the list has its new adapter, so the list never
            // reads from a closed cursor.
            if (oldCursor != null) oldCursor.close();
            registerForContextMenu(lstView);
        }
        catch(Exception ex){
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void CallAPIGet(){
        try {
            tvText.setText("Verifying eBook...");
            // Marks the call as pending. The response listener then sets 2 or 3.
            APICallStatus = 1;
            // Encoding keeps spaces or '&' in the code from breaking the query string. Example: ab
            // c&d becomes ab+c%26d.
            String strSCode = URLEncoder.encode(txtSecurityCode.getText().toString(), "utf-8");

            if (queue == null) queue = Volley.newRequestQueue(this);
            String url = APIUrl + strSCode;
            // the URL carries the app secret, so only the host is logged
            Log.d(TAG, "URL host:" + APIUrlM);

// Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Volley delivers this on the main thread, so views are updated
                                // directly. The whole reply is kept for PostAPI and onComplete.
                                // Status 0 means the server rejected the code, and its error text
                                // is shown.
                                objJSON = new JSONObject(response);
                                    int CallStatus = objJSON.getInt("status");
                                    if (CallStatus == 0) {
                                        Toast.makeText(myEbooks.this, objJSON.getString("error"), Toast.LENGTH_SHORT).show();
                                        tvText.setText(objJSON.getString("error"));
                                        APICallStatus = 3;
                                    } else {
                                        APICallStatus = 2;
                                    }
                                }
                                catch (JSONException e){
                                    Toast.makeText(myEbooks.this, "Error converting json: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                    APICallStatus = 3;
                            }
                            // Only a successful verify starts the downloads. On failure the
                            // progress bar stays at 0.
                            if(APICallStatus==2) {
                                PostAPI();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(myEbooks.this, "Error making api call: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    // A network failure only sets 3, so PostAPI never runs.
                    APICallStatus = 3;
                }
            });
// Add the request to the RequestQueue.
            queue.add(stringRequest);
        }
        catch(Exception ex){
            Toast.makeText(this, "Error making api call2: " + ex.getMessage() , Toast.LENGTH_SHORT).show();
        }
    }

    void PostAPI() {
        try
        {

            boolean IsAmazonS3 = false;
            JSONArray strFiles = null;
            JSONArray strS3Files = null;
            JSONArray strS3ThumbFiles = null;

            // Guard for a failed verify. The message reaches the user through the catch at the end
            // as a toast.
            if (APICallStatus == 3) {
                throw new Exception("Ebook not found");
            }

            // Check if external storage is readable
            if ( !isExternalStorageReadable() ) {
                throw new Exception("External Storage is not readable ");
            }

            // Check if external storage is  Writable
            if ( !isExternalStorageWritable() ) {
                throw new Exception("External Storage is not Writable ");
            }

            String base = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath().toString() + "/downloadedEbooks";

            // Fallbacks used only when objJSON is null. When it is set, code, link and count come
            // from it, or a missing key ends the method in the catch.
            String BookId = txtSecurityCode.getText().toString();
            String BookLink = "http://ebook.sample-host.example/ebook/ebooks/";
            int NoImages = 24;

            if (objJSON != null) {
                BookId = objJSON.getString("albumcode");
                BookLink = objJSON.getString("ebookURL");
                NoImages = Integer.parseInt(objJSON.getString("images"));

                //AmazonS3
                try {
                    // A missing or non-boolean IsAmazonS3 key leaves the flag false, so the
                    // numbered-page layout is used.
                    IsAmazonS3 = objJSON.getBoolean("IsAmazonS3");
                } catch (Exception ex){ }
                if (IsAmazonS3) {
                    IsAmazonS3 = true;
                    // In this mode the loop reads strS3Files and strFiles at index i-1, so each
                    // must hold at least NoImages entries.
                    strFiles = objJSON.getJSONArray("strFiles");
                    strS3Files = objJSON.getJSONArray("strS3Files");
                    strS3ThumbFiles = objJSON.getJSONArray("strS3ThumbFiles");
                }
            }

            String strEbookDir = base;
            String strCurrentEbookDir = base + "/" + BookId;
            File folder = new File(strEbookDir);
            folder.mkdirs();
            // A .nomedia file in the ebook root keeps the media scanner from listing the page
            // images in galleries.
            writeNoMediaFile(strEbookDir);
            File folder2 = new File(strCurrentEbookDir);
            // Rejects a code that would resolve outside base, such as one containing '..', before
            // any folder is made for it.
            if (!isInsideDir(folder, folder2)) {
                throw new Exception("Invalid ebook code");
            }
            folder2.mkdirs();

            // Fresh log and status list, so the percent in onComplete counts only this book's
            // files.
            log = new StringBuilder();
            fStat.clear();

            //send message to indicate download started
            tvText.setText("Initiating Download...");

            // Registered before the first enqueue so no completion broadcast of this batch is
            // missed.
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            // Numbered layout, with NoImages 24 as an example: i from 1 to 22 fetches 1.jpg to
            // 22.jpg, i 23 fetches front.jpg and i 24 fetches back.jpg.
            for (int i = 1; i <= NoImages; i++) {
                String url = BookLink + BookId + "/" + String.valueOf(i) + ".jpg";
                //Amazon S3 images...
                if (IsAmazonS3) {
                    url = strS3Files.getString(i - 1);
                    Log.d(TAG, url);
                } else {
                    if (i == NoImages - 1) {
                        url = BookLink + BookId + "/" + "front.jpg";
                    } else if (i == NoImages) {
                        url = BookLink + BookId + "/" + "back.jpg";
                    }
                }

                // The file name is the URL text after its last '/'. In S3 mode it is replaced by
                // the matching strFiles entry.
                String urlfileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                //Amazon S3 images...
                if (IsAmazonS3) {
                    urlfileName = strFiles.getString(i - 1);
                }
                // Each file name must resolve inside the book folder. A name that climbs out with
                // '..' stops the loop with an error.
                if (!isInsideDir(folder2, new File(folder2, urlfileName))) {
                    throw new Exception("Invalid file name");
                }

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setDescription(urlfileName);
                request.setTitle("Ebook>>" + BookId +">>"+ urlfileName);
                // Relative to the app's external files root, this is the same folder as
                // base/BookId. The files therefore land where the viewer path, the share code and
                // the delete code look.
                strCurrentEbookDir = Environment.DIRECTORY_DOWNLOADS + "/" + "downloadedEbooks/" + BookId;
                request.setDestinationInExternalFilesDir(context, strCurrentEbookDir, urlfileName);

                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Per-file notifications are hidden, and progress is shown in the activity
                // instead.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

                //if File already exists then delete file
                String fpath = base + "/" + BookId + "/" + urlfileName;

                // Any older copy at the target path is removed before queuing, so the new download
                // is written under the expected name.
                File f = new File(fpath);
                if (f.exists()) {
                    f.delete();
                }

                // The returned id is what onComplete receives in EXTRA_DOWNLOAD_ID and looks up
                // with GetFStatById.
                long l = manager.enqueue(request);
                FileStatus fst = new FileStatus(l, urlfileName);
                fStat.add(fst);

            }
        }
        catch(Exception ex)
        {
            // Any failure here, including JSON errors, ends the loop. Requests already queued keep
            // running.
            Toast.makeText(this, "Error making post api process: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //whether file lies below dir
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve '..' and symlinks, and the added separator stops a sibling with
        // a longer name from matching. Example: dir /a/books accepts /a/books/x but rejects
        // /a/books2/x and /a/books itself.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    //generate nomedia file at location
    public boolean writeNoMediaFile(String directoryPath){
        try{
            // Writes a one-byte file only when none exists. Returns false if creating or writing
            // it throws.
            File noMedia = new File(directoryPath, ".nomedia");
            if(!noMedia.exists()){
                FileOutputStream noMediaOutStream = new FileOutputStream(noMedia);
                noMediaOutStream.write(0);
                noMediaOutStream.close();
            }
        }catch(Exception e){
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    void CallAPIMailTo(final String MailId, final String AlbumCode) {
        try {
            String MailApiUrl = "https://" + APIUrlM + "/call?callFrom=" + getResources().getString(R.string.app_secret) + "&CallMethod=shareEbook&mail="+URLEncoder.encode(MailId, "utf-8")+"&code="+URLEncoder.encode(AlbumCode, "utf-8");
            // the URL carries the app secret, so it is not logged
            Log.d(TAG, "shareEbook code:" + AlbumCode);
            if (queue == null) queue = Volley.newRequestQueue(this);
            // Any reply, whatever its content, is reported as Mail Sent.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, MailApiUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "Success"+response);
                    Toast.makeText(myEbooks.this, "Mail Sent", Toast.LENGTH_SHORT).show();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try
                    {
                        Toast.makeText(myEbooks.this, "Mail Not Sent", Toast.LENGTH_SHORT).show();
                        // networkResponse is null when no HTTP reply came back. In that case the
                        // log line throws, the catch logs the exception and the second toast is
                        // skipped.
                        NetworkResponse response = error.networkResponse;
                        Log.d(TAG,response.data+"");
                        Toast.makeText(myEbooks.this, "Error making api call: " + error.getMessage(), Toast.LENGTH_SHORT).show();

                    }
                    catch (Exception ex) {
                        Log.d(TAG, ex.getMessage());
                    }
                }
            });
// Add the request to the RequestQueue.
            queue.add(stringRequest);
        }
        catch(Exception ex){
            Toast.makeText(this, "Error making api call2: " + ex.getMessage() , Toast.LENGTH_SHORT).show();
        }
    }
}
