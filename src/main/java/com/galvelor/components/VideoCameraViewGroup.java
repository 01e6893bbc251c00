/*
 * Hosts a camera preview TextureView for a React Native screen and drives a streaming session
 * through the NativeVideo singleton. JS commands such as connect, publish, subscribe and
 * switchCamera are checked against mState. mState is also moved forward by surface-texture
 * callbacks and by session-room and media events arriving through mSessionRoomHandler. The publish
 * path is: connect, then a CONNECTED room event, then publish creates a texture, then
 * onSurfaceTextureAvailable starts the native publish, then a PUBLISHED media event. Video-device
 * broadcasts supply the real preview size and the camera's abilities, which re-lay out the texture
 * and are sent to JS. onViewDropped must be called to undo what the constructor registered.
 */
package com.galvelor.components;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obmero.nativevideo.log.LogUtils;
import com.obmero.nativevideo.rtmp.NativeVideo;
import com.obmero.nativevideo.rtmp.NotificationCenter;
import com.obmero.nativevideo.rtmp.SessionRoomHandler;
import com.obmero.nativevideo.rtmp.VideoDevice;
import com.obmero.nativevideo.video.CameraOrientation;
import com.obmero.nativevideo.video.CameraPosition;
import com.galvelor.utils.OrientationSource;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"ViewConstructor", "WrongConstant"})
public class VideoCameraViewGroup extends ViewGroup implements TextureView.SurfaceTextureListener, OrientationSource.OrientationListener {

    // The texture view is the only child this group positions, so layout is handed straight to the
    // letterboxing logic using the bounds given here.
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutCameraView(left, top, right, bottom);
    }

    // DISCONNECTING is set by disconnect and CONNECTED/DISCONNECTED by room events.
    // WAITING_FOR_TEXTURE is set by publish and updateCameraOrientation, and PUBLISHING by
    // doStartPublish. PAUSED is set only by doPausePublish, and PUBLISHED by the media event or by
    // doResumePublish.
    enum State {
        DISCONNECTED,
        DISCONNECTING,
        CONNECTED,
        WAITING_FOR_TEXTURE,
        PAUSED,
        PUBLISHING,
        PUBLISHED,
    }

    private State mState;
    // Taken from mediaSettings in connect, optionally overridden by publish, and toggled by
    // switchCamera; it is passed to native on both start and resume.
    private CameraPosition mCameraPosition;
    private OrientationSource mOrientationSource;
    // Set when an orientation update arrives while a texture is still pending, and cleared when
    // updateCameraOrientation goes ahead.
    private boolean mCameraOrientationUpdateRequested;

    private final ThemedReactContext mContext;
    private TextureView mTextureView;

    // First set from mediaSettings in connect, then replaced by the preview size from the
    // device-started broadcast; layoutCameraView falls back to the view's own size while these are
    // zero or less.
    private int mVideoEncoderWidth;
    private int mVideoEncoderHeight;

    // Defaults until the device-started broadcast fills them in; they reach JS only through
    // updateTransitiveProperties.
    private double mMaxZoomFactor = 0.0;
    private boolean mIsTorchSupported = false;
    private boolean mIsZoomSupported = false;


    // Always throws, so the view can only be built with a ThemedReactContext; the casts of
    // getContext() to ReactContext elsewhere depend on that.
    public VideoCameraViewGroup(Context context) throws InstantiationException {
        super(context);
        throw new InstantiationException("Nope");
    }

    // Registrations here are process-wide: the orientation listener, the handler on the
    // NativeVideo singleton and the VIDEO_DEVICE broadcast observer. Only the observer and the
    // orientation source are released in onViewDropped.
    public VideoCameraViewGroup(ThemedReactContext context) {
        super(context);
        mContext = context;
        mState = State.DISCONNECTED;
        mOrientationSource = new OrientationSource(context, this);
        mOrientationSource.setListener(this);
        mOrientationSource.enable();
        NativeVideo.INSTANCE.initialise(context.getApplicationContext());
        NativeVideo.INSTANCE.setHandler(mSessionRoomHandler);
        NotificationCenter.addObserver(context, NotificationCenter.NotificationType.VIDEO_DEVICE, mVideoDeviceReceiver);
    }

    private void layoutCameraView() {
        layoutCameraView(getLeft(), getTop(), getRight(), getBottom());
    }

    // Fits the preview into the view at the preview's aspect ratio and centres it, treating the
    // preview as portrait by using the smaller encoder side as width. Example: encoder 1280x720 in
    // a 1080x1600 view gives preview 720x1280 (0.5625) against 0.675, so width becomes
    // 0.5625*1600=900 and left becomes (1080-900)/2=90.
    private void layoutCameraView(int left, int top, int right, int bottom) {
        if (mTextureView == null) {
            return;
        }

        // Default to view size until we know device resolution.
        if (mVideoEncoderWidth <= 0 || mVideoEncoderHeight <= 0) {
            mVideoEncoderWidth = right - left;
            mVideoEncoderHeight = bottom - top;
        }

        int viewTop = 0, viewLeft = 0, viewWidth = right - left, viewHeight = bottom - top;
        float fixedWidth = viewWidth, fixedHeight = viewHeight;
        float fixedAspectRatio = fixedWidth / fixedHeight;

        int previewWidth = Math.min(mVideoEncoderWidth, mVideoEncoderHeight);
        int previewHeight = Math.max(mVideoEncoderWidth, mVideoEncoderHeight);

        float previewAspectRatio = (float) previewWidth / previewHeight;

        Log.d(LogUtils.TAG, "layoutCameraView(): previewWidth: " + previewWidth + " previewHeight: " + previewHeight);

        // A narrower preview keeps the full height and is pillarboxed. Otherwise the full width is
        // kept and the height is scaled, for example 720x1280 in a 1080x1920 view gives
        // 1280/720*1080=1920 with top 0. This branch's height never exceeds the view height,
        // because the preview ratio is at least the view's.
        if (previewAspectRatio < fixedAspectRatio) {
            viewWidth = (int) (previewAspectRatio * fixedHeight);
            viewLeft = (int) ((fixedWidth - viewWidth) /2);
            Log.d(LogUtils.TAG, "layoutCameraView(): viewWidth: " + viewWidth + " viewLeft: " + viewLeft);
            mTextureView.layout(viewLeft, viewTop, viewLeft + viewWidth, viewTop + viewHeight);
        } else {
            viewHeight = (int) (previewHeight / (float) previewWidth * fixedWidth);
            viewTop = (int) ((fixedHeight - viewHeight) /2);
            Log.d(LogUtils.TAG, "layoutCameraView(): viewHeight: " + viewHeight + " viewTop: " + viewTop);
            mTextureView.layout(viewLeft, viewTop, viewLeft + viewWidth, viewTop + viewHeight);
        }
    }

    // Passed straight to native with no state check; whether the device has a torch is only known
    // from mIsTorchSupported.
    public void setUseTorch(boolean useTorch) {
        Log.i(LogUtils.TAG, "setUseTorch(): " + useTorch);
        NativeVideo.INSTANCE.setTorch(useTorch);
    }

    // Like the torch setter, this is not checked against mIsZoomSupported or mMaxZoomFactor.
    public void setZoomFactor(float zoomFactor) {
        Log.i(LogUtils.TAG, "setZoomFactor(): " + zoomFactor);
        NativeVideo.INSTANCE.setZoom(zoomFactor);
    }

    // Sends the current abilities to JS as onPropertyChange. The orientation key is added only
    // once the orientation source has a screen orientation, so early events can lack it.
    private void updateTransitiveProperties() {
        Log.d(LogUtils.TAG, "updateTransitiveProperties");
        WritableMap map = Arguments.createMap();
        map.putDouble("maxZoomFactor", mMaxZoomFactor);
        map.putBoolean("isZoomSupported", mIsZoomSupported);
        map.putBoolean("isTorchSupported", mIsTorchSupported);
        if(mOrientationSource.getScreenOrientation() != null) {
            map.putString("orientation", mOrientationSource.getScreenOrientation().getProperty());
        }
        ((ReactContext)getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onPropertyChange", map);
    }

    // The native connect call is issued before mediaSettings is checked, so the
    // IllegalArgumentExceptions below are thrown after the connection request has gone out. mState
    // is not changed here; it becomes CONNECTED only when the room handler reports it.
    public void connect(ReadableMap options) {
        Log.d(LogUtils.TAG, "Connect request arrived from JS " + options.toString());
        NativeVideo.INSTANCE.connect(options.getString("host"), options.getInt("port"), options.getBoolean("secure"),
                options.getString("appPath"), options.getString("connectArgumentString"),
                options.getString("mediaSettingsString"));
        ReadableMap mediaSettings = options.getMap("mediaSettings");
        if(mediaSettings == null) {
            throw new IllegalArgumentException("Media settings not provided");
        }
        mCameraPosition = CameraPosition.FromString(mediaSettings.getString("cameraFacing"));
        mVideoEncoderWidth = mediaSettings.getInt("videoEncoderWidth");
        mVideoEncoderHeight = mediaSettings.getInt("videoEncoderHeight");
        if(mVideoEncoderHeight <= 0 || mVideoEncoderWidth <= 0) {
            throw new IllegalArgumentException("Invalid encoder dimensions");
        }

        // Screen stays on until a DISCONNECTED room event reaches onDisconnected.
        setKeepScreenOn(true);
    }

    // The options are only logged. Repeated calls are ignored until the room handler reports
    // DISCONNECTED and resets the state.
    public void disconnect(ReadableMap options) {
        Log.d(LogUtils.TAG, "Disconnect request arrived from JS " + options);
        if(mState == State.DISCONNECTED || mState == State.DISCONNECTING) {
            return;
        }
        mState = State.DISCONNECTING;
        NativeVideo.INSTANCE.disconnect();
    }

    private void onDisconnected() {
        setKeepScreenOn(false);
    }

    private void onPublished() {
        mState = State.PUBLISHED;
    }

    // Accepted only in CONNECTED; a wrong state is logged, not reported to JS. Native publishing
    // does not start here; it waits for the new texture's surface to become available.
    public void publish(ReadableMap options) {
        Log.d(LogUtils.TAG, "Publish request arrived from JS " + options.toString());
        if(mState != State.CONNECTED) {
            Log.e(LogUtils.TAG, "Publish failed, wrong state " + mState.name());
            return;
        }

        String cameraFacing = options.getString("cameraFacing");
        if(cameraFacing != null) {
            mCameraPosition = CameraPosition.FromString(cameraFacing);
        }

        // Any old texture is dropped so its surface can no longer trigger callbacks. The new one
        // goes in at index 0 so it is drawn beneath any other children.
        if(mTextureView != null) {
            this.removeView(mTextureView);
        }
        mTextureView = new TextureView(getContext());
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setId(generateViewId());
        mState = State.WAITING_FOR_TEXTURE;
        addView(mTextureView, 0);

        // Gives the new texture bounds at once rather than waiting for another layout pass.
        layoutCameraView();
    }

    public void unpublish(ReadableMap options) {
        Log.d(LogUtils.TAG, "unpublish() options: " + options.toString());
        // Unpublishing is only acted on once the publish has been confirmed. The room stays
        // connected, so the view can publish again or disconnect.
        if(mState != State.PUBLISHED) {
            return;
        }
        // Returning to CONNECTED here lets publish be called again without a new room event.
        NativeVideo.INSTANCE.unpublishAll();
        mState = State.CONNECTED;
    }

    // Subscription needs an active publish and a clientId; either failure is only logged and JS
    // gets no event.
    public void subscribe(ReadableMap options) {
        Log.d(LogUtils.TAG, "subscribe() options " + options.toString());
        if(mState != State.PUBLISHED) {
            Log.e(LogUtils.TAG, "subscribe() failed, wrong state " + mState.name());
            return;
        }
        String clientId = options.getString("clientId");
        if(clientId == null) {
            Log.e(LogUtils.TAG, "subscribe() no clientId supplied");
            return;
        }
        NativeVideo.INSTANCE.subscribe(clientId);
    }

    // Same rules as subscribe: PUBLISHED state and a non-null clientId, with failures only logged.
    public void unsubscribe(ReadableMap options) {
        Log.d(LogUtils.TAG, "unsubscribe()");
        if(mState != State.PUBLISHED) {
            Log.e(LogUtils.TAG, "unsubscribe() failed, wrong state " + mState.name());
            return;
        }
        String clientId = options.getString("clientId");
        if(clientId == null) {
            Log.e(LogUtils.TAG, "unsubscribe() no clientId supplied");
            return;
        }
        NativeVideo.INSTANCE.unsubscribeFromClient(clientId);
    }

    // Requires PUBLISHED but, unlike the single-client form, reads nothing from options.
    public void unsubscribeAll(ReadableMap options) {
        Log.d(LogUtils.TAG, "unsubscribeAll()");
        if(mState != State.PUBLISHED) {
            Log.e(LogUtils.TAG, "unsubscribeAll() failed, wrong state " + mState.name());
            return;
        }
        NativeVideo.INSTANCE.unsubscribeFromAllClients();
    }

    // The pause must come first: it sets PAUSED, so when the replacement texture's surface appears
    // onSurfaceTextureAvailable resumes with the toggled camera. Without it the state would still
    // be PUBLISHED and the new surface would be ignored.
    public void switchCamera() {
        Log.d(LogUtils.TAG, "switchCamera(): state: " + mState.name());
        if(mState != State.PUBLISHED) {
            Log.e(LogUtils.TAG, "switchCamera() - Trying to switch camera in state " + mState.name());
            return;
        }

        doPausePublish();

        if(mCameraPosition == CameraPosition.FRONT) {
            mCameraPosition = CameraPosition.BACK;
        } else {
            mCameraPosition = CameraPosition.FRONT;
        }

        if(mTextureView != null) {
            this.removeView(mTextureView);
        }
        mTextureView = new TextureView(getContext());
        // These layout params do not decide placement; layoutCameraView below sets the real
        // bounds.
        mTextureView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setId(generateViewId());
        addView(mTextureView, 0);

        layoutCameraView();
    }

    // Unlike switchCamera, this runs a full unpublish and a fresh publish. The state goes back to
    // WAITING_FOR_TEXTURE without passing through CONNECTED, so the new surface triggers
    // doStartPublish.
    public void updateCameraOrientation() {
        Log.d(LogUtils.TAG, "updateCameraOrientation(): state: " + mState.name());
        if(mState == State.WAITING_FOR_TEXTURE) {
            mCameraOrientationUpdateRequested = true;
            return;
        }
        if(mState != State.PUBLISHED) {
            return;
        }
        NativeVideo.INSTANCE.unpublishAll();

        mState = State.WAITING_FOR_TEXTURE;
        mCameraOrientationUpdateRequested = false;

        if(mTextureView != null) {
            this.removeView(mTextureView);
        }
        mTextureView = new TextureView(getContext());
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setId(generateViewId());
        addView(mTextureView, 0);

        this.layoutCameraView();
    }

    // An orientation change is only reported to JS; it does not republish or re-lay out the
    // camera.
    @Override
    public void onOrientationChange(OrientationSource.ScreenOrientation screenOrientation) {
        Log.d(LogUtils.TAG, "onOrientationChange(): " + screenOrientation.toString());
        updateTransitiveProperties();
    }

    // Publish and resume therefore always send PORTRAIT, whatever the screen orientation is.
    private CameraOrientation getCameraOrientation() {
        return CameraOrientation.PORTRAIT;
    }


    // TextureView.SurfaceTextureListener

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(LogUtils.TAG, "onSurfaceTextureAvailable() w: " + width + " h: "+ height);
        if(mState == State.WAITING_FOR_TEXTURE) {
            doStartPublish(surface);
        } else if(mState == State.PAUSED) {
            doResumePublish(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(LogUtils.TAG, "onSurfaceTextureSizeChanged() w: " + width + " h: "+ height);
        // The texture's new size is forwarded so native can adjust the preview; no state check is
        // made.
        NativeVideo.INSTANCE.onVideoDevicePreviewSizeChanged(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(LogUtils.TAG, "onSurfaceTextureDestroyed()");
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    // If native publish throws, the failure is logged only and the state stays
    // WAITING_FOR_TEXTURE. PUBLISHING lasts until a PUBLISHED media event arrives.
    private void doStartPublish(SurfaceTexture surface) {
        Objects.requireNonNull(surface);
        Log.i(LogUtils.TAG, "Preview width " + getWidth() + " height: " + getHeight());
        try {
            NativeVideo.INSTANCE.publish(surface, getCameraOrientation(), mCameraPosition);
        } catch (NativeVideo.NativeVideoException e) {
            Log.e(LogUtils.TAG, "Publish failed (native): " + e.getLocalizedMessage());
            return;
        }
        mState = State.PUBLISHING;
    }

    // Unlike a fresh start, resuming sets PUBLISHED directly instead of waiting for a media event.
    private void doResumePublish(SurfaceTexture surface) {
        Objects.requireNonNull(surface);
        if(mState != State.PAUSED) {
            return;
        }
        Log.d(LogUtils.TAG, "doResumePublish() - Resuming device");
        NativeVideo.INSTANCE.resumeVideoDevice(surface, mCameraPosition, getCameraOrientation());
        mState = State.PUBLISHED;
    }

    // Only a PUBLISHED session can pause; in any other state this does nothing and the state is
    // unchanged.
    private void doPausePublish() {
        Log.d(LogUtils.TAG, "doPausePublish()");
        if(mState != State.PUBLISHED) {
            return;
        }
        Log.d(LogUtils.TAG, "doPausePublish() - Pausing device");
        NativeVideo.INSTANCE.pauseVideoDevice();
        mState = State.PAUSED;
    }

    // Enum.valueOf throws if the action is not a NotificationType name. Every device event string
    // is passed to JS as onVideoDeviceEvent before any STARTED handling.
    private BroadcastReceiver mVideoDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationCenter.NotificationType type = NotificationCenter.NotificationType.valueOf(intent.getAction());
            if(type != NotificationCenter.NotificationType.VIDEO_DEVICE) {
                return;
            }
            Bundle data = intent.getBundleExtra(NotificationCenter.PARAMS);
            if(data == null) {
                return;
            }
            String event = data.getString("event");

            if(event == null) {
                return;
            }

            ReactContext reactContext = (ReactContext)getContext();

            WritableMap map = Arguments.createMap();
            map.putString("state", event);
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onVideoDeviceEvent", map);

            // On STARTED the device's real preview size replaces the encoder size, so the texture
            // is re-laid out. Native then gets the group's own size, not the texture's, and JS
            // gets the updated abilities.
            if(event.equals(VideoDevice.NOTIFICATION_STARTED)) {
                int previewWidth = data.getInt(VideoDevice.NOTIFICATION_STARTED_WIDTH);
                int previewHeight = data.getInt(VideoDevice.NOTIFICATION_STARTED_HEIGHT);
                mMaxZoomFactor = data.getDouble(VideoDevice.NOTIFICATION_STARTED_MAX_ZOOM);
                mIsTorchSupported = data.getBoolean(VideoDevice.NOTIFICATION_STARTED_IS_TORCH_SUPPORTED);
                mIsZoomSupported = data.getBoolean(VideoDevice.NOTIFICATION_STARTED_ZOOM_SUPPORTED);
                mVideoEncoderWidth = previewWidth;
                mVideoEncoderHeight = previewHeight;
                layoutCameraView();
                NativeVideo.INSTANCE.onVideoDevicePreviewSizeChanged(getWidth(), getHeight());
                updateTransitiveProperties();
            }
        }
    };

    // Only CONNECTED and DISCONNECTED change mState; every room state, including those two, is
    // sent to JS. If the data fails to convert, the error is printed and the event is still sent
    // without data.
    private SessionRoomHandler mSessionRoomHandler = new SessionRoomHandler() {
        @Override
        protected void onSessionRoomEvent(SessionRoomState state, JSONArray data) {
            Log.d(LogUtils.TAG, "onSessionRoomEvent: " + state + (data == null ? "" : data));
            if(state == SessionRoomState.CONNECTED) {
                mState = State.CONNECTED;
            } else if(state == SessionRoomState.DISCONNECTED) {
                mState = State.DISCONNECTED;
                onDisconnected();
            }
            WritableMap map = Arguments.createMap();
            map.putString("state", state.getNativeValue());
            if(data != null) {
                try {
                    map.putArray("data", arrayFromJson(data));
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }

            }
            ((ReactContext)getContext()).getJSModule(RCTEventEmitter.class)
                    .receiveEvent(getId(), "onReceivedNewSessionRoomState", map);
        }

        // A PUBLISHED media event completes the publish started in doStartPublish; every media
        // state is still sent to JS.
        @Override
        protected void onMediaStateEvent(MediaState state) {
            Log.d(LogUtils.TAG, "onMediaStateEvent: " + state);
            if(state == MediaState.PUBLISHED) {
                onPublished();
            }
            WritableMap map = Arguments.createMap();
            map.putString("mediaState", state.getNativeValue());
            ((ReactContext)getContext()).getJSModule(RCTEventEmitter.class)
                    .receiveEvent(getId(), "onReceivedNewMediaState", map);
        }

        // Client events do not touch mState. As with room events, a conversion failure drops only
        // the clientData field.
        @Override
        protected void onClientStateEvent(String clientId, ClientEvent state, JSONObject clientData) {
            Log.d(LogUtils.TAG, "onClientStateEvent: " + clientId + ", " + state + ", " + clientData);
            WritableMap map = Arguments.createMap();
            map.putString("clientId", clientId);
            map.putString("event", state.getNativeValue());
            if(clientData != null) {
                try {
                    map.putMap("clientData", mapFromJson(clientData));
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
            ((ReactContext)getContext()).getJSModule(RCTEventEmitter.class)
                    .receiveEvent(getId(), "onReceivedNewClientEvent", map);
        }

        // Converts recursively, checking types in the order shown. Any other element type, such as
        // Long or JSONObject.NULL, is stored as its toString() text.
        private WritableArray arrayFromJson(JSONArray jsonArray) throws JSONException {
            WritableArray array = new WritableNativeArray();
            for(int i = 0; i < jsonArray.length(); i++) {
                Object elem = jsonArray.get(i);
                if(elem instanceof JSONObject) {
                    array.pushMap(mapFromJson((JSONObject)elem));
                } else if(elem instanceof JSONArray) {
                    array.pushArray(arrayFromJson((JSONArray)elem));
                } else if(elem instanceof Boolean) {
                    array.pushBoolean((Boolean)elem);
                } else if(elem instanceof Integer) {
                    array.pushInt((Integer) elem);
                } else if(elem instanceof Double) {
                    array.pushDouble((Double) elem);
                } else if(elem instanceof String) {
                    array.pushString((String) elem);
                } else {
                    // Fallback conversion
                    array.pushString(elem.toString());
                }
            }
            return array;
        }

        // Same conversion rules as arrayFromJson; keys are copied in the order the JSONObject's
        // iterator yields them.
        private WritableMap mapFromJson(JSONObject jsonObject) throws JSONException {
            WritableMap map = new WritableNativeMap();
            Iterator<String> it = jsonObject.keys();
            while(it.hasNext()) {
                String key = it.next();
                Object value = jsonObject.get(key);
                if(value instanceof JSONObject) {
                    map.putMap(key, mapFromJson((JSONObject)value));
                } else if(value instanceof JSONArray) {
                    map.putArray(key, arrayFromJson((JSONArray)value));
                } else if(value instanceof Boolean) {
                    map.putBoolean(key, (Boolean)value);
                } else if(value instanceof Integer) {
                    map.putInt(key, (Integer)value);
                } else if(value instanceof Double) {
                    map.putDouble(key, (Double)value);
                } else if(value instanceof String) {
                    map.putString(key, (String)value);
                } else {
                    // Fallback conversion
                    map.putString(key, value.toString());
                }
            }
            return map;
        }
    };


    // Undoes the broadcast observer and the orientation listener. The native connection and the
    // handler set on NativeVideo are left as they are.
    public void onViewDropped() {
        NotificationCenter.removeObserver(mContext, mVideoDeviceReceiver);
        mOrientationSource.disable();
    }
}
