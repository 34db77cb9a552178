/*
 * A compound view that lets the user attach one http or https link from the clipboard and then
 * shows the page title once it is fetched. Tapping the add icon reads the clipboard and normalizes
 * the text with URLUtil.guessUrl. When that succeeds, the view swaps the add row for the delete
 * row, shows the link and starts a CaptureLinkContent fetch that replies to mhandler. Deleting, or
 * calling clear, resets the text, title and rows. The listener gets false after an add and true
 * after a removal.
 */
package com.obnotix.user_post;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;

public class LinkControl extends LinearLayout{
    /**
     * Snapshot returned by getLink: picUrl is always empty, and title stays empty until a fetch
     * reply has arrived.
     */
    public static class LinkResult{
        public String linkUrl;
        public String picUrl;
        public String title;
    }
    /**
     * Last accepted clipboard URL, written only after it passes the http/https check.
     */
    private String mlink;
    /**
     * Bare fetched title without the display prefix; it is cleared on delete and read by getLink.
     */
    private String mtitle="";
    private LinearLayout mlinkAddLL;
    private LinearLayout mlinkDelLL;
    private ImageView mlinkDelIV;
    private ImageView mlinkAddIV;
    private TextView mlinkTV;
    private TextView mtitleTV;
    private CaptureLinkContent mcapture;

    private LinkControlListener mlistener=null;

    public LinkControl(Context context,AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
        initUI();
    }

    public LinkControl(Context context,AttributeSet attrs){
        super(context,attrs);
        initUI();
    }

    public LinkControl(Context context){
        super(context);
        initUI();
    }

    /**
     * Returns null when no link is shown. Adding a link and calling this before the fetch returns
     * gives that URL with an empty title.
     */
    public LinkResult getLink(){
        LinkResult lr;
        if (mlinkTV.getText().length()==0){
            lr=null;
        }else {
            lr = new LinkResult();
            lr.linkUrl=mlinkTV.getText().toString();
            lr.picUrl="";
            lr.title=mtitle;
        }
        return lr;
    }

    /**
     * Performs the same reset as the delete icon, including the listener call with true.
     */
    public void clear(){
        delLink();
    }



    public void  setStateChangeListener(LinkControlListener l){
        mlistener=l;
    }


    private Handler mhandler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //只显示当前链接的标题
            if (!mlinkTV.getText().toString().equals(msg.getData().getString("url"))){
                return;
            }
            switch (msg.what){
                case CaptureLinkContent.CAPTURE_OK:
                    String title=(String)msg.obj;
                    showLinkContent(title);
                    break;
                case CaptureLinkContent.CAPTURE_EXCEPTION:
                    // A failed fetch still shows a title line, using the default link title
                    // resource, and getLink then returns that text as the title.
                    showLinkContent(getResources().getString(R.string.link_default_title));
                    break;
                default:
                    break;
            }
        }
    };
    private void initUI(){
        LayoutInflater mInflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.link_view,this);

        Typeface tf=GlobalConfigure.getInstance().getConfigureService().getFont();

        mlinkTV=(TextView)findViewById(R.id.link_textView);
        mlinkTV.setTypeface(tf);
        mlinkAddLL=(LinearLayout)findViewById(R.id.link_add_LinearLayout);
        mlinkDelLL=(LinearLayout)findViewById(R.id.link_delete_LinearLayout);
        mlinkDelIV=(ImageView)findViewById(R.id.delete_imageView);
        mlinkAddIV=(ImageView)findViewById(R.id.add_imageView);

        mtitleTV=(TextView)findViewById(R.id.title_textView);
        mtitleTV.setTypeface(tf);
        TextView hintTV=(TextView)findViewById(R.id.hint_textView);
        hintTV.setTypeface(tf);

        // The view starts in the empty state, with only the add row visible.
        mlinkDelLL.setVisibility(View.GONE);
        mlinkAddIV.setOnClickListener(new AddLinkListener());
        mlinkDelIV.setOnClickListener(new DelLinkListener());

        // One capture object serves every link, and each start spawns a separate thread.
        mcapture=new CaptureLinkContent();
    }


    /**
     * The text view is set before the fetch starts, so the url check in mhandler matches this
     * link's reply.
     */
    private void addLink(){
        mlinkAddLL.setVisibility(View.GONE);
        mlinkDelLL.setVisibility(View.VISIBLE);
        mlinkTV.setText(mlink);
        mcapture.start(mhandler,mlink);

        if (mlistener!=null){
            mlistener.stateChange(false);
        }
    }
    /**
     * Clearing the text view makes any pending fetch reply mismatch, so mhandler ignores it.
     */
    private void delLink(){
        mlinkDelLL.setVisibility(View.GONE);
        mlinkAddLL.setVisibility(View.VISIBLE);

        mlinkTV.setText("");
        mtitleTV.setText("");
        mtitle="";

        if (mlistener!=null){
            mlistener.stateChange(true);
        }
    }
    private void showLinkContent(String title){
        mtitle=title;
        // The display text is the link_title string, a space, then the title; mtitle keeps the
        // bare title.
        mtitleTV.setText(getContext().getResources().getString(R.string.link_title)+" "+title);
    }
    private class AddLinkListener implements View.OnClickListener{
        public AddLinkListener(){
        }
        @Override
        public void onClick(View view){
            String str=null;

            // Honeycomb and later use the ClipData API; older versions fall back to the text-only
            // clipboard.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                ClipboardManager manager=(ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (!manager.hasPrimaryClip()){
                    Toast.makeText(getContext(),R.string.clip_empty_hint,Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!manager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
                    Toast.makeText(getContext(),R.string.clip_content_error,Toast.LENGTH_SHORT).show();
                    return;
                }

                ClipData cdata=manager.getPrimaryClip();
                ClipData.Item item=cdata.getItemAt(0);
                CharSequence text=item.getText();
                // Only the first item is read. An item with a URI but no text is rejected here
                // before its URI is considered.
                if (text==null) {
                    Toast.makeText(getContext(),R.string.clip_empty_hint,Toast.LENGTH_SHORT).show();
                    return;
                }
                str=text.toString();
                // When the item has both text and a URI, the URI replaces the text.
                Uri uri=item.getUri();
                if (uri!=null){
                    str=uri.toString();
                }
            }else{
                @SuppressWarnings("deprecation")
                android.text.ClipboardManager manager=(android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (!manager.hasText()){
                    Toast.makeText(getContext(),R.string.clip_empty_hint,Toast.LENGTH_SHORT).show();
                    return;
                }
                str=manager.getText().toString();
            }

            if (str!=null){
                String guessurl=URLUtil.guessUrl(str);
                if ((URLUtil.isHttpUrl(guessurl)) || (URLUtil.isHttpsUrl(guessurl))){
                    mlink=guessurl;
                    addLink();
                }else {
                    Toast.makeText(getContext(),R.string.clip_content_invalid_url,Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    private class DelLinkListener implements View.OnClickListener{

        @Override
        public void onClick(View view){
            delLink();
        }
    }
}
