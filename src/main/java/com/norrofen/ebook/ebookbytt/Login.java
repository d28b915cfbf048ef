/*
 * Sign-in screen that checks credentials against a remote API and then opens the book list. On
 * start, if the local database already records a login, myEbooks is started at once; otherwise the
 * user fills in username and password, and CallAPIGetLogin sends them as URL query parameters in a
 * Volley GET. A JSON reply with a non-zero status stores the returned Id through
 * DBHelper.insertLoginData and moves on to myEbooks, while status 0 shows the server's error text.
 * APICallStatus tracks the call as 1 sent, 2 succeeded and 3 failed.
 */
package com.norrofen.ebook.ebookbytt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

    final Context context = this;
    EditText txtUsername;
    EditText txtPassword;
    Button btnSignIn;
    Button btnRegister;
    TextView tvLoginText;
    JSONObject objJSON;
    String APIUrlM;
    String APIUrl;
    int APICallStatus=0;
    DBHelper dbHelper;
    RequestQueue queue;
    /**
     * Holds the most recently created Login activity; set in onCreate.
     */
    public static Activity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        APIUrlM=getResources().getString(R.string.api_url);
        // Fixed query prefix; CallAPIGetLogin appends the strMobileNo and strPass parameters after
        // the trailing ampersand.
        APIUrl="https://"+APIUrlM+"/call?callFrom="+getResources().getString(R.string.app_secret)+"&CallMethod=RegisterUserJSON&Operation=2&";
        instance=this;

        ImageButton btnAdd=(ImageButton)findViewById(R.id.imgAdd);
        btnAdd.setVisibility(View.INVISIBLE);

        dbHelper=new DBHelper(this);
        // A stored login skips the form by starting myEbooks, though the rest of onCreate still
        // sets up this screen behind it.
        if(dbHelper.checkLogin()){
            PostAPI();
        }

        txtUsername=(EditText)findViewById(R.id.txtUsername);
        txtPassword=(EditText)findViewById(R.id.txtPassword);
        btnSignIn=(Button)findViewById(R.id.btnSignIn);
        btnRegister=(Button)findViewById(R.id.btnRegister);
        tvLoginText=(TextView)findViewById(R.id.tvLoginText);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,eBookRegistration.class);
                startActivity(intent);
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Username is checked first, so with both fields empty only the username message
                // shows.
                if (txtUsername.getText().toString().isEmpty()) {
                    Toast.makeText(context, "Please enter a username", Toast.LENGTH_LONG).show();
                    tvLoginText.setText("Please enter a username");
                } else if (txtPassword.getText().toString().isEmpty()) {
                    Toast.makeText(context, "Please enter a password", Toast.LENGTH_LONG).show();
                    tvLoginText.setText("Please enter a password");
                } else {
                    CallAPIGetLogin();
                }
            }
        });
    }

    void CallAPIGetLogin(){
        try{
            APICallStatus=1;
            String url;
            String strUsername=txtUsername.getText().toString();
            String strPassword=txtPassword.getText().toString();
            // Instantiate the RequestQueue.
            if (queue == null) queue = Volley.newRequestQueue(context);
            // Both values are URL-encoded so spaces or ampersands can't split the query; e.g. a
            // b&c becomes a+b%26c.
            url=APIUrl+"strMobileNo=" + URLEncoder.encode(strUsername, "utf-8")+"&strPass=" + URLEncoder.encode(strPassword, "utf-8");
            tvLoginText.setText("Authenticating...");
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try{
                                // Kept in a field so the success branch below can read Id after
                                // this parse block.
                                objJSON=new JSONObject(response);
                                int CallStatus = objJSON.getInt("status");
                                if(CallStatus==0) {
                                    Toast.makeText(context, objJSON.getString("error"), Toast.LENGTH_SHORT).show();
                                    APICallStatus=3;
                                    tvLoginText.setText(objJSON.getString("error"));
                                }else{
                                    APICallStatus=2;
                                }
                            }catch(JSONException e){
                                Toast.makeText(context,"Error converting json: "+e.getMessage(),Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                                APICallStatus=3;
                            }
                            // Runs only for a non-zero status; a missing Id leaves UserID 0, which
                            // is still stored, but checkLogin ignores zero ids, so the next launch
                            // shows the form again.
                            if (APICallStatus==2) {
                                int UserID=0;
                                try {
                                    UserID=objJSON.getInt("Id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dbHelper.insertLoginData(UserID);
                                PostAPI();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context,"Error making api call: "+error.getMessage(),Toast.LENGTH_SHORT).show();
                    APICallStatus=3;
                }
            });
            queue.add(stringRequest);
        }catch(Exception ex){
            Toast.makeText(context,"Error making api call2: "+ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This activity is not finished, so it stays in the back stack under myEbooks.
     */
    void PostAPI() {
        try {
            Intent intent=new Intent(context,myEbooks.class);
            startActivity(intent);
        }catch (Exception ex) {
            Toast.makeText(context,"Error opening myEbooks: "+ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }
}
