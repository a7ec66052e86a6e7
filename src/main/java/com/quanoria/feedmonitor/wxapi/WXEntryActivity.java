package com.quanoria.feedmonitor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quanoria.feedmonitor.WeChatModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat callback activity. Hands the incoming intent to the WeChat API and
 * forwards auth responses to the app as a package-local broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

  public static final String WX_RESPONSE_ACTION = "com.quanoria.feedmonitor.WECHAT_RESP";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // handleIntent calls back into onReq or onResp on this activity. It depends on the static
    // WeChatModule.api being set before WeChat opens this activity.
    WeChatModule.api.handleIntent(getIntent(), this);
    // Finish immediately after handing the intent to the WeChat API.
    finish();
  }

  @Override
  public void onResp(BaseResp resp) {
    if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
      // The type check above guarantees that this cast succeeds.
      SendAuth.Resp authResp = (SendAuth.Resp) resp;
      // Send result via broadcast
      Intent intent = new Intent(WX_RESPONSE_ACTION);
      // setPackage makes the broadcast explicit
      intent.setPackage(getPackageName());
      // These extra names and the action string must match whatever receiver reads them.
      intent.putExtra("code", authResp.code);
      intent.putExtra("errCode", authResp.errCode);
      intent.putExtra("state", authResp.state);
      sendBroadcast(intent);
    }
    // Responses that are not auth still close the activity, but no broadcast is sent for them.
    finish();
  }

  /**
   * Requests started by WeChat are ignored.
   */
  @Override
  public void onReq(BaseReq req) {
  }
}
