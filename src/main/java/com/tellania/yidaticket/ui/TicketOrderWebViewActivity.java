/*
 * Shows the user's unpaid or paid orders in a WebView. The isCompleteOrder extra, which defaults
 * to false, picks both the title and the order URL. Before loading, the core's session cookies are
 * copied into the WebView cookie store for that URL, so the page opens in the same logged-in
 * session.
 */
package com.tellania.yidaticket.ui;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.MyClassLoader;

import java.util.Map;

/**
 * 订单页面（未完成 / 已完成），"isCompleteOrder" 决定打开哪一个；使用核心的登录会话。
 */
public class TicketOrderWebViewActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout llBack;
	private TextView tvTitle;
	private WebView wvTicketPayment;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ticket_payment;
	}

	@Override
	protected void findView() {
		llBack = mFindViewById(R.id.ll_back);
		tvTitle = mFindViewById(R.id.tv_title);
		wvTicketPayment = mFindViewById(R.id.wv_ticket_payment);
	}

	@Override
	protected void setListener() {
		llBack.setOnClickListener(this);
	}

	@Override
	protected void init() {
		boolean isCompleteOrder = getIntent().getBooleanExtra("isCompleteOrder", false);
		tvTitle.setText(isCompleteOrder ? R.string.pay_order : R.string.unpay_order);

		ITicketManager ticketManager = MyClassLoader.getClassInstance(Constants.CLASS_TICKETMANAGER);
		String url = isCompleteOrder ? ticketManager.getQueryCompleteOrderUrl() : ticketManager.getQueryNoCompleteOrderUrl();

		// 会话cookie交给WebView
		CookieManager cookieManager = CookieManager.getInstance();
		// Each map entry becomes one name=value cookie set against the order URL. This happens
		// before loadUrl so the first request already carries them.
		Map<String, String> cookies = ticketManager.getCookie(null, true);
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			cookieManager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
		}

		// A plain WebViewClient keeps link navigation inside this WebView rather than handing it
		// to a browser.
		wvTicketPayment.setWebViewClient(new WebViewClient());
		wvTicketPayment.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		default:
			break;
		}
	}
}
