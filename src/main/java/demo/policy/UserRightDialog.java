/*
 * Shows the user agreement in a full-screen dialog that the back key cannot close, and waits for
 * the user's choice. onCreate sets the layout, hides the system bars and calls initView. initView
 * loads a local HTML page in a WebView with JavaScript enabled and registers
 * UserRightContentInterface under the name "Android", so the page can open the policy dialogs.
 * Agreeing saves the current policy version, notifies the listener and closes the dialog;
 * disagreeing asks for confirmation before finishing MainActivity.me.
 */
package demo.policy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.kzgame.dino.ylh.R;

import demo.MainActivity;
import demo.MySharedPreferences;

public class UserRightDialog extends Dialog implements View.OnClickListener {
	/**
	 * Must be non-null by the time agree is tapped, because onClick calls it without a check.
	 */
	private IUserRightDialogListenner listenner = null;

	public UserRightDialog(Context context, IUserRightDialogListenner listenner) {
		super(context, R.style.Splash);
		this.listenner = listenner;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userright_dialog);
		hideSystemUI();
		initView();
	}

	@SuppressLint({"JavascriptInterface","SetJavaScriptEnabled"})
	protected void initView() {
		WebView user_right_webview = findViewById(R.id.user_right_webview);
		WebSettings webSettings = user_right_webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		user_right_webview.loadUrl("file:///android_asset/htmls/user_right.html");
		//绑定js交互接口类
		user_right_webview.addJavascriptInterface(new UserRightContentInterface(),"Android");
		Button disagreeBtn = findViewById(R.id.disagree);
		// A button missing from the layout simply gets no listener, and the dialog still opens.
		if (disagreeBtn != null)
			disagreeBtn.setOnClickListener(this);
		Button agreeBtn = findViewById(R.id.agree);
		if (agreeBtn != null)
			agreeBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.agree) {
			//同意后记录版本号
			MySharedPreferences.setValue(MySharedPreferences.LAST_POLICY_VERSION, MainActivity.me.curLastPolicyVersion);
			listenner.onUserAgree();
			dismiss();
		} else if (v.getId() == R.id.disagree) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.me);
			builder.setTitle("温馨提示").setMessage("如果您不同意用户协议和隐私协议，将无法进入游戏，确认退出吗？");
			DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Confirming finishes the activity; the cancel button has a null listener, so
					// it only closes the alert and leaves this dialog open.
					MainActivity.me.finish();
				}

			};
			builder.setPositiveButton("确定", listener1);
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	}

	/**
	 * 监听窗口获取焦点事件，在获取焦点时按照需求重新设置沉浸式效果
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// 重新设置
			hideSystemUI();
		}
	}

	/*
	 * 封装隐藏系统UI的具体逻辑 隐藏对应UI的flag设置，请参考{@link android.view.WindowInsetsController}值
	 */
	private void hideSystemUI() {
		// IMMERSIVE_STICKY keeps the bars hidden after a swipe briefly reveals them, and the
		// LAYOUT flags lay content out as if the bars were absent, so it does not shift when they
		// appear.
		getWindow()
				.getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE

						// 隐藏导航栏
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

						// 隐藏状态栏
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

	}

	/**
	 * 屏蔽返回键
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Consuming the back key on both down and up means the dialog can only be left through
			// one of the two buttons.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
