/*
 * Inflates a URL entry bar into this FrameLayout and wires its parts together: an EditText for the
 * address, a clear button that shows only while there is text, and a search provider button that
 * opens and closes a grid of providers. Submitting non-empty text from the editor passes it to the
 * communicator given to initialize. Picking a provider stores the choice through
 * ChooseSearchProvider, then refreshes the button icon and the hint and closes the grid. The soft
 * keyboard is shown when the window gains focus or the grid closes, and is hidden while the grid
 * is open.
 */
package jp.co.calbenia.android.ilunascape.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.util.ChooseSearchProvider;
import jp.co.calbenia.android.ilunascape.util.ImageAdapter;

/**
 * URL入力用Viewクラス
 */
public class UrlInputBar extends FrameLayout{
    
    /**
     * Callbacks to the host; onUrlInputted receives the raw non-empty text, and no URL checking is
     * done here.
     */
    public interface UrlInputBarCommunicator{
        public void onUrlInputted(String url);
        public void onCancelReceived();
    }
    
    private EditText mUrl;
    private ImageView mClearUrl;
    private ImageView mChooseSearchProviderButton;
    private GridView mChooseSearchProviderContainer;

    private UrlInputBarCommunicator mUrlInputBarCommunicator;
    
    /**
     * Created with the view, so posted tasks run on the thread that built the view, after the
     * message being handled now.
     */
    private final Handler mHandler = new Handler();
    
    /**
     * Wraps showInputMethod so that it can be posted; the same instance is posted each time the
     * window gains focus.
     */
    private final Runnable mShowInputMethodTask = new Runnable() {
        
        @Override
        public void run() {
            showInputMethod();
        }
    };
    
    public UrlInputBar(final Context context) {
        super(context);
        init();
    }

    public UrlInputBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public UrlInputBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Must be called before the user can submit text, because the editor action listener calls the
     * communicator without a null check.
     */
    public void initialize(final UrlInputBarCommunicator urlInputBarCommunicator){
        mUrlInputBarCommunicator = urlInputBarCommunicator;
    }
    
    /**
     * All three constructors share this. Inflating with this view as the root attaches the
     * layout's children directly, so the findViewById calls that follow find them.
     */
    private void init(){
        View urlBar = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.url_input_bar, this);
        
        mClearUrl = (ImageView)urlBar.findViewById(R.id.urlInputBarClearUrl);
        // Returning true for ACTION_DOWN is what keeps the later ACTION_UP coming to this
        // listener, so the text is cleared when the finger is lifted.
        mClearUrl.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    mUrl.setText("");
                    break;

                default:
                    break;
                }
                
                return true;
            }
        });
        
        mUrl = (EditText)urlBar.findViewById(R.id.urlInputBarUrlText);
        // The hint reflects the stored search provider and is set again whenever a new provider is
        // picked in the grid.
        mUrl.setHint(ChooseSearchProvider.getHint(getContext()));
        
        mUrl.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button follows the text: VISIBLE for any non-empty text and GONE,
                // taking no space, when empty, including right after the clear button itself
                // empties the field.
                if (mUrl.getText().length() > 0) {
                    mClearUrl.setVisibility(View.VISIBLE);
                } else {
                    mClearUrl.setVisibility(View.GONE);
                }
            }
        });
        
        mUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                final String url = mUrl.getText().toString();
                boolean result = false;
                // Empty text returns false, so the action falls through to default editor
                // handling; non-empty text is consumed even on a key up that does not submit.
                if (url.length() > 0) {
                    // A hardware Enter key comes here on its down and its up; the down submits.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        mUrlInputBarCommunicator.onUrlInputted(url);
                    }
                    result = true;
                }
                return result;
            }
        });
        
        mUrl.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // フォーカス時にカーソルをテキスト末尾へ移動する
                if (hasFocus) {
                    mUrl.setSelection(mUrl.getText().length());
                }
            }
        });
        
        //
        // Search engine chooser.
        //
        mChooseSearchProviderButton = (ImageView)findViewById(R.id.choose_search_provider_button_url);
        mChooseSearchProviderContainer = (GridView)findViewById(R.id.gridview_url);
        // The tapped item's position is passed to ChooseSearchProvider.set as it is.
        mChooseSearchProviderContainer.setAdapter(new ImageAdapter(getContext()));
        mChooseSearchProviderContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is stored first so that getIcon and getHint below read the new
                // provider.
                ChooseSearchProvider.set(position, getContext());
                mChooseSearchProviderButton.setImageResource(ChooseSearchProvider.getIcon(getContext()));
                mUrl.setHint(ChooseSearchProvider.getHint(getContext()));
                mChooseSearchProviderContainer.setVisibility(View.GONE);
                showInputMethod();
            }
        });
        
        mChooseSearchProviderButton.setImageResource(ChooseSearchProvider.getIcon(getContext()));
        mChooseSearchProviderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the grid and the keyboard apart: closing the grid brings the keyboard
                // back, and opening the grid hides it.
                if (mChooseSearchProviderContainer.getVisibility() == View.VISIBLE) {
                    mChooseSearchProviderContainer.setVisibility(View.GONE);
                    showInputMethod();
                }
                else {
                    mChooseSearchProviderContainer.setVisibility(View.VISIBLE);
                    hideInputMethod();
                }
            }
        });
    }
    
    private InputMethodManager getInputMethodManager(){
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if (hasFocus) {
            // A zero-delay post runs showInputMethod after the current focus change has finished
            // rather than inside it; every gain of focus posts again.
            mHandler.postDelayed(mShowInputMethodTask, 0);
        }
    }
    
    public void showInputMethod(){
        InputMethodManager imm = getInputMethodManager();
        // getSystemService can return null, and then nothing is shown.
        if(imm != null){
            imm.showSoftInput(mUrl,0);
        }
    }
    
    public void hideInputMethod(){
        InputMethodManager imm = getInputMethodManager();
        if(imm != null){
            // Hides by this view's window token, so any keyboard for the window closes, not only
            // one opened for mUrl.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
    
    /**
     * URL入力エリアに予め入力する
     * @param url
     */
    public void setUrl(final String url){
        // Setting the text runs the TextWatcher, so the clear button follows the new value; the
        // cursor moves to the end only when focus changes.
        mUrl.setText(url);
    }
}
