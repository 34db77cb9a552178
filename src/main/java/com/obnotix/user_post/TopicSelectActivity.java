/*
 * Lets the user type a topic or pick one from a list fetched in the background, then returns it to
 * the caller wrapped in hash signs. onCreate starts GetTopicListThread, whose results reach the
 * main thread through mhandler and are appended to the list behind the adapter. The OK and Cancel
 * buttons live in a custom action-bar view built in onCreateOptionsMenu, and OK stays disabled
 * until the text field holds a non-blank value. onDestroy hides the keyboard and stops a fetch
 * that is still running.
 */
package com.obnotix.user_post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.GlobalLimitDefine;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.server_interface.GetTopicListThread;

import java.util.ArrayList;
import java.util.List;

public class TopicSelectActivity extends UTActivity implements View.OnClickListener{
    private EditText mtopicET;
    private ListView mtopicLV;
    private Button mcancelBn;
    private Button mokBn;
    private ArrayList<String> mtopicList;
    private TopicListAdapter mlistAdapter;

    /**
     * Set to null after a successful fetch, so onDestroy interrupts and joins only a thread that
     * has not delivered its list.
     */
    private Thread mtopicListThread = null;
    /**
     * Created on the thread that constructs the activity, so messages posted by the fetch thread
     * are handled there and may touch views.
     */
    private Handler mhandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HttpClientRequest.REQUEST_OK)
            {
                // Only TopicListResult payloads are processed; any other object arriving with
                // REQUEST_OK is ignored.
                if (msg.obj.getClass().equals(GetTopicListThread.TopicListResult.class))
                {
                    GetTopicListThread.TopicListResult tlr = (GetTopicListThread.TopicListResult) msg.obj;
                    if (tlr.isOK) {
                        // Appends rather than replaces, so topics accumulate in the list the
                        // adapter shows.
                        for (String s : tlr.topicList) {
                            mtopicList.add(s);
                        }
                        mlistAdapter.notifyDataSetChanged();
                        mtopicListThread = null;
                    } else {
                        Toast.makeText(TopicSelectActivity.this, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Any other status uses arg1 as a string resource id for the error text.
                Toast.makeText(TopicSelectActivity.this, getResources().getString(msg.arg1), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private class TopicEditListener implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // OK is enabled only when the text has a non-space character, e.g. "  " disables it
            // and " news" enables it.
            if (s.length() > 0)
            {
                if (s.toString().trim().length() > 0) {
                    mokBn.setEnabled(true);
                } else {
                    mokBn.setEnabled(false);
                }
            } else {
                mokBn.setEnabled(false);
            }
        }
    }

    private class TopicListAdapter extends ArrayAdapter<String>
    {
        private LayoutInflater minflater;
        public TopicListAdapter(Context context, int resource, List<String> objects)
        {
            super(context, resource, objects);
            minflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Reuses a recycled row when one is given and inflates a new row otherwise; the row's
            // topic text view is then refreshed for this position.
            if (convertView == null)
            {
                view = minflater.inflate(R.layout.topic_list_item, null);
            } else {
                view = convertView;
            }

            TextView tv = (TextView)view.findViewById(R.id.topic_textView);
            tv.setTypeface(mtf);
            tv.setText(getItem(position));
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_select_page);

        mtopicList = new ArrayList<String>();
        mtopicET = (EditText)findViewById(R.id.topic_editText);
        mtopicET.setTypeface(mtf);
        mtopicET.addTextChangedListener(new TopicEditListener());
        mtopicLV = (ListView)findViewById(R.id.topic_listView);
        mlistAdapter = new TopicListAdapter(this, R.layout.topic_list_item, mtopicList);
        mtopicLV.setAdapter(mlistAdapter);
        // Picking a topic copies it into the field with the cursor at the end; the text watcher
        // then enables OK if the topic is not blank.
        mtopicLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String topic = mtopicList.get(position);
                mtopicET.setText(topic);
                mtopicET.setSelection(mtopicET.getText().length());
            }
        });

        // The fetch runs off the main thread and reports back through mhandler.
        mtopicListThread = new GetTopicListThread(mhandler);
        mtopicListThread.start();


        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hides the default home, logo and title and shows a custom view filling the bar, which
        // holds the title and the OK and Cancel buttons.
        ActionBar bar =  getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        LayoutInflater lay = LayoutInflater.from(this);

        View topicOptionMenu = lay.inflate(R.layout.topic_select_menu, null);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(topicOptionMenu, lp);

        TextView title = (TextView)topicOptionMenu.findViewById(R.id.title_textView);
        title.setTypeface(mtf);

        mokBn = (Button)topicOptionMenu.findViewById(R.id.ok_button);
        mokBn.setTypeface(mtf);
        mcancelBn = (Button)topicOptionMenu.findViewById(R.id.cancel_button);
        mcancelBn.setTypeface(mtf);

        // OK starts disabled; the text watcher enables it once the field holds non-blank text.
        mokBn.setOnClickListener(this);
        mokBn.setEnabled(false);
        mcancelBn.setOnClickListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard through the decor view's window token before the window goes
        // away.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // An unfinished fetch is interrupted and then joined, so the main thread waits until it
        // ends; an InterruptedException from join is ignored, and the reference is cleared either
        // way.
        if (mtopicListThread != null && mtopicListThread.isAlive())
        {
            try
            {
                mtopicListThread.interrupt();
                mtopicListThread.join();
            } catch (InterruptedException e) {

            }
            mtopicListThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_button)
        {
            Intent intent = new Intent();
            int len = mtopicET.getText().length();
            // The length counts the raw text, spaces included; an over-long topic shows a toast
            // and keeps the activity open.
            if (len > GlobalLimitDefine.TOPIC_LENGTH)
            {
                Toast.makeText(TopicSelectActivity.this, R.string.topic_length_too_long, Toast.LENGTH_SHORT).show();
                return;
            }
            if (len > 0)
            {
                // Wraps the topic in hash signs, e.g. "cats" becomes "#cats#"; the capacity is the
                // length plus the two signs.
                StringBuffer topic = new StringBuffer(len + 2);
                topic.append("#").append(mtopicET.getText().toString()).append("#");
                intent.putExtra("topic", topic.toString());
            } else {
                // An empty field returns an empty string rather than "##".
                intent.putExtra("topic", "");
            }
            setResult(Activity.RESULT_OK, intent);
        } else {
            // Any other click cancels and returns the intent that started the activity.
            setResult(Activity.RESULT_CANCELED, getIntent());
        }
        // Reached both for OK with an allowed length and for Cancel.
        finish();
    }
}
