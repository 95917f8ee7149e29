/*
 * Handles Firebase Cloud Messaging callbacks. A data message carrying message_id is re-sent inside
 * the app as a local broadcast, and a new registration token is handed to MyApplication.
 */
package kr.telsaro.school;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * [ 파이어베이스 메시징 서비스 ]
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    // 태그
    private static final String TAG = "MyFirebaseMsgService";

    public MyFirebaseMessagingService() {
        println("MyFirebaseMessagingService()");
    }

    // FCM 메시지 수신
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // 수신한 메시지의 데이터 획득
        if (remoteMessage.getData().isEmpty() == false) {
            // Only the data payload is inspected. A message without message_id is dropped without
            // any broadcast.
            String msgId = remoteMessage.getData().get("message_id");
            if (msgId != null) {
                // 수신 브로드캐스트로 Extra 전달
                Intent intent = new Intent("pushMessageId"); // FCM 수신 액션
                intent.putExtra("message_id", msgId); // extra data: message_id
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent); // 로컬 브로드캐스트
            }
        }
    }

    // 토큰 생성 시
    @Override
    public void onNewToken(String token) {
        println("onNewToken()");

        // 서버로 전송한다.
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // The token is stored first, and only then is setDeviceInfo called.
        MyApplication.setPushDeviceToken(token);
        MyApplication.setDeviceInfo();
    }

    private void handleNow() {
        println("Short lived task is done.");
    }

    private void sendNotification(String messageBody) {
    }

    // 로그 출력
    public void println(String data) {
        MyUtils.println(TAG, data);
    }
}
