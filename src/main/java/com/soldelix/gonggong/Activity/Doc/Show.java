/*
 * Displays one shared document in a WebView. onCreate reads the fid and name extras sent by Main,
 * configures the WebView, loads the document page for that fid, and shows the name with its HTML
 * rendered. While the page loads, a notice shows the progress percentage in place of the WebView,
 * and at 100 the WebView is shown instead. The loadError flag, set by the client's error callback,
 * stops later progress updates from bringing the WebView back, so the error notice stays visible.
 * The share button sends a link built from the same fid.
 */
package com.soldelix.gonggong.Activity.Doc;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;

public class Show extends GongGongActivity implements View.OnClickListener
{
	private WebView pdfView;
	private TextView nameView;
	private String docName;
	private View backView;
	private TextView noticeView;

	private String fid;

	/**
	 * Set when a load error is received and never cleared in this class, so once set it keeps
	 * onProgressChanged from swapping the views.
	 */
	private boolean loadError;

	private void initViews()
	{
		noticeView = (TextView) findViewById(R.id.doc_show_notice);

		backView = findViewById(R.id.doc_show_back);
		backView.setOnTouchListener(ThemeTouch.getTouchListener());
		backView.setOnClickListener(this);
		findViewById(R.id.doc_share).setOnTouchListener(ThemeTouch.getTouchListener());
		findViewById(R.id.doc_share).setOnClickListener(this);
		nameView = (TextView) findViewById(R.id.doc_show_name);

		pdfView = (WebView) findViewById(R.id.doc_pdfview);
		pdfView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		pdfView.setScrollbarFadingEnabled(true);
		AppUtils.setStatusBarColor(this, R.color.colorGongGongDoc);

		// JavaScript is on, and a wide viewport with overview mode scales the page to the screen
		// width while still allowing zoom.
		WebSettings webSettings = pdfView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		pdfView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				pdfView.setVisibility(View.GONE);
				noticeView.setText("加载出现错误，请检查网络");
				noticeView.setVisibility(View.VISIBLE);
				loadError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		pdfView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				if (! loadError)
				{
					// For example, progress 40 hides the WebView and shows the notice with 40%,
					// and progress 100 swaps them back.
					if (newProgress < 100)
					{
						pdfView.setVisibility(View.GONE);
						noticeView.setText("加载中..." + newProgress + "%");
						noticeView.setVisibility(View.VISIBLE);
					}
					else
					{
						pdfView.setVisibility(View.VISIBLE);
						noticeView.setVisibility(View.GONE);
					}
				}

				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback)
			{

				super.onShowCustomView(view, callback);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.doc_show_back:
				onBackPressed();
				break;
			case R.id.doc_share:
				// The share text is the document link for fid, then a space, then a message from
				// resources.
				String msg = "https://docs.portal.example/view/" + fid + " " + getResources().getString(R.string.share_msg_add);
				AppUtils.shareText(this, msg);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doc_show);

		Intent intent = getIntent();
		fid = intent.getStringExtra("fid");
		docName = intent.getStringExtra("name");

		// initViews must run before loadUrl so the clients are attached in time to receive the
		// first progress and error events.
		initViews();
		pdfView.loadUrl("https://docs.portal.example/api/pdfShow/" + fid + "?role=gonggong-android&hash=YOUR_API_HASH");
		// The name is passed through Html.fromHtml, so any HTML markup in it is rendered rather
		// than shown as raw tags.
		nameView.setText(Html.fromHtml(docName));
	}
}
