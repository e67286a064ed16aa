/*
 * Keeps a cache of local-render objects registered by the controlling application and mirrors it
 * to the renderer as place and remove commands. addObject gives each accepted object a layout ID
 * counted up from START_LAYOUT_ID, acknowledges it to the controlling ControlAea and requests its
 * image. setBitmap converts a bitmap to eight-bit monochrome, compresses it and stores the bytes
 * on the object. Every command goes through sendCommand, which needs a renderer from setRenderer.
 * addObject and setBitmap send only while started, so onStart replays every cached registration
 * and stored image.
 */
package com.draratro.smarteyeglass.layout;

import android.graphics.Bitmap;

import com.draratro.smarteyeglass.image.EightBitMonochromeImageEncoder;
import com.draratro.smarteyeglass.image.ImageCompressor;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImageData;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImgObj;
import com.sonyericsson.j2.commands.layout.LayoutRemoveImageData;
import com.sonyericsson.j2.commands.layout.LayoutRemoveImgObj;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.LocalRenderObject;
import com.sonyericsson.j2.content.LocalRenderPosition;

import java.util.ArrayList;
import java.util.List;

public class LocalRenderCacheControl {

    private static final int START_LAYOUT_ID = 100;

    private boolean mStarted = false;
    private Renderer mRenderer = null;
    private EightBitMonochromeImageEncoder mImageConverter = new EightBitMonochromeImageEncoder();
    private ImageCompressor mImageCompressor = new ImageCompressor(true);
    /**
     * Shared by every send path; sub-commands are queued here and handed to sendCommand as one
     * queued command.
     */
    protected PlaceRemoveCommandMaker mMaker = new PlaceRemoveCommandMaker();

    /**
     * Next layout ID to hand out; for example the first accepted object gets 100, the second 101,
     * until releaseAllObject or setLayoutIdStart resets it.
     */
    private int mLayoutId = START_LAYOUT_ID;

    ControlLevelAeaStack mCtrlStack = null;

    ArrayList<LocalRenderControlObject> mRenderObject = new ArrayList<LocalRenderControlObject>();

    LocalRenderCacheControl(ControlLevelAeaStack ctrlStack) {
        mCtrlStack = ctrlStack;
        mRenderObject.clear();
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Objects and images cached while stopped reach the renderer here; an object without an image
     * only has its registration resent.
     */
    void onStart() {
        mStarted = true;
        for (LocalRenderControlObject obj : mRenderObject) {
            sendRegisterObj(obj);
            if (obj.isImageReceived()) {
                sendLocalRenderImage(obj);
            }
        }
    }

    void onStop() {
        mStarted = false;
    }

    /**
     * LocalRenderObject をキャッシュに追加する
     */
    public void addObject(LocalRenderObject obj) {
        AhaLog.d("[LocalRender] addObject()" + obj.toString());
        ControlAea ctrl = mCtrlStack.getControllingAea();
        int objId = obj.getObjectId();
        // A negative ID and an ID already in the cache are both refused with ack code 1, and
        // nothing is cached or sent.
        if (objId < 0) {
            if(ctrl != null) {
                ctrl.localRenderRegisterObjectAck(objId, 1);
            }
        } else if(searchObject(objId) != null) {
            if(ctrl != null) {
                ctrl.localRenderRegisterObjectAck(objId, 1);
            }
        } else {
            // The ID is set on the incoming object before the copy is made, because the copy
            // constructor takes its layout ID from that object.
            obj.setLayoutId(mLayoutId);
            mLayoutId++;
            LocalRenderControlObject ctrlObj = comvertRenderControlObj(obj);
            mRenderObject.add(ctrlObj);
            if(ctrl != null) {
                ctrl.localRenderRegisterObjectAck(objId, 0);
            }
            if(ctrl != null) {
                ctrl.localRenderImageRequest(objId);
            }
            // While stopped the object is only cached; onStart sends its registration later.
            if(mStarted) {
                sendRegisterObj(ctrlObj);
            }
        }
    }

    /**
     * LocalRender オブジェクトにBitmapを登録する
     */
    public boolean setBitmap(int objectId, Bitmap bmp, int transactionNum) {
        boolean ret = false;
        LocalRenderControlObject obj = searchObject(objectId);
        if(obj != null) {
            if (bmp != null) {
                AhaLog.d("[LocalRender] setBitmap() " + obj.toString());

                // The compressed bytes are stored even when stopped, so onStart can still send
                // them.
                byte[] monoImage = mImageConverter.convert(bmp, 0, bmp.getHeight());
                byte[] ctrlImage = mImageCompressor.compress(monoImage);
                obj.setImage(ctrlImage);

                // Returns true only when the object exists, the bitmap is non-null, the cache is
                // started and the renderer accepted the command.
                if(mStarted) {
                    ret = sendLocalRenderImage(obj, transactionNum);
                }
            }
        }

        return ret;
    }

    /**
     * LocalRender オブジェクトにBitmapを登録する
     */
    public boolean setBitmap(int objectId, Bitmap bmp) {
        // A transaction number of -1 is passed when the caller gives none.
        return setBitmap(objectId, bmp, -1);
    }

    /**
     * LocalRender オブジェクトの座標を移動する
     */
    public void moveObject(int objId, LocalRenderPosition pos) {
        LocalRenderControlObject obj = searchObject(objId);
        // Position and order changes are resent at once through sendRegisterObj, whether or not
        // the cache is started.
        if (obj != null) {
            obj.setPosition(pos);
            sendRegisterObj(obj);
        }
    }

    /**
     * LocalRender オブジェクトの表示オーダーを変更する
     */
    public void changeOrder(int objId, int order) {
        LocalRenderControlObject obj = searchObject(objId);
        if (obj != null) {
            obj.setOrder(order);
            sendRegisterObj(obj);
        }
    }

    /**
     * すべてのLocalRenderオブジェクトを再描画する
     */
    public void redrawAllObject() {
        AhaLog.d("[LocalRender] redrawAllObject()");
        // 登録
        for(LocalRenderControlObject obj : mRenderObject) {
            // All registrations are queued and sent as a single command; the maker is cleared only
            // if that send succeeds.
            mMaker.addSubCommand(obj.getPlaceImageObj());
            AhaLog.d("[LocalRender] registerObject " + obj.toString());
        }
        if(sendCommand(mMaker.getQueuedCommand(false))) {
            AhaLog.d("[LocalRender] send registerObject OK!");
            mMaker.clear();
        }
        // イメージ送信
        for(LocalRenderControlObject obj : mRenderObject) {
            sendLocalRenderImage(obj);
            mMaker.clear();
        }
    }

    /**
     * ターゲットオブジェクトを削除する
     */
    public void deleteObject(int objId){
        AhaLog.d("[LocalRender] deleteObject() objId=" + objId);
        LocalRenderControlObject obj = searchObject(objId);
        if (obj != null) {
            deleteObject(obj);
        }
    }

    /**
     * イメージを送信する
     */
    private boolean sendLocalRenderImage(LocalRenderControlObject obj, int transactionNum) {
        boolean ret = false;
        LayoutPlaceImageData cmd = obj.getPlaceImage();
        // With no stored image, getPlaceImage returns null, nothing is queued and the result is
        // false.
        if(cmd != null) {
            cmd.setImageTransaction(2, transactionNum);
            mMaker.addSubCommand(cmd);
            if(sendCommand(mMaker.getQueuedCommand(false))) {
                AhaLog.d("[LocalRender] ImageSend OK");
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * イメージを送信する
     */
    private void sendLocalRenderImage(LocalRenderControlObject obj) {
        sendLocalRenderImage(obj, -1);
    }

    /**
     * コマンド送信
     */
    private boolean sendCommand(List<Command> cmd) {
        boolean ret = false;
        // Without a renderer nothing is sent and the result is false; otherwise the renderer's
        // low-priority send decides the result.
        if(mRenderer != null) {
            ret = mRenderer.sendCommandLowPriority(cmd);
        }
        return ret;
    }

    LocalRenderControlObject comvertRenderControlObj(LocalRenderObject obj) {
        LocalRenderControlObject ctrlObj = new LocalRenderControlObject(obj);
        return ctrlObj;
    }

    /**
     * 登録されたオブジェクトの表示位置情報等を送信する
     */
    private void sendRegisterObj(LocalRenderControlObject obj) {
        // Builds the same placement that LocalRenderControlObject.getPlaceImageObj returns, from
        // the object's current position, size and order.
        LayoutPlaceImgObj sendObj = new LayoutPlaceImgObj();
        LocalRenderPosition pos = obj.getPosition();
        sendObj.addLocalRenderImage(
                obj.getLayoutId(),    // layoutId
                pos.getCoordinateType(),  // type
                pos.getPoint().x,          // x
                pos.getPoint().y,          // y
                obj.getWidth(),
                obj.getHeigth(),
                obj.getOrder()    // order
                );
        mMaker.addSubCommand(sendObj);
        if(sendCommand(mMaker.getQueuedCommand(false))) {
            AhaLog.d("[LocalRender] send registerObject OK! " + obj.toString());
        }
    }

    /**
     * OID からキャッシュを検索する
     * @param objectId Object Id
     * @return LocalRenderControlObject
     */
    private LocalRenderControlObject searchObject(int objectId) {
        LocalRenderControlObject obj = null;
        // Linear scan that returns the first match or null; IDs are unique because addObject
        // refuses duplicates.
        for(LocalRenderControlObject tmp : mRenderObject) {
            if(tmp.getObjectId() == objectId) {
                obj = tmp;
                break;
            }
        }
        return obj;
    }

    /**
     * すべてのローカルイメージを解放する
     */
    public void releaseAllObject() {
        // Resetting the counter after deletion makes the next accepted object get START_LAYOUT_ID
        // again.
        deleteAllObject();
        mLayoutId = START_LAYOUT_ID;
    }

    /**
     * Objectを削除する
     * @param obj
     */
    private void deleteObject(LocalRenderControlObject obj) {
        // 削除コマンドを送信し、キャッシュから削除する
        if(obj.isImageReceived()) {
            mMaker.addSubCommand(new LayoutRemoveImageData(obj.getLayoutId()));
            sendCommand(mMaker.getQueuedCommand(false));
        }
        mMaker.addSubCommand(new LayoutRemoveImgObj(obj.getLayoutId()));
        sendCommand(mMaker.getQueuedCommand(false));
        deleteObjectFromCache(obj.getObjectId());
    }

    /**
     * OIDを元にキャッシュを削除する
     * @param objId
     */
    private void deleteObjectFromCache(int objId) {
        int index = 0;
        for(LocalRenderControlObject tmp : mRenderObject) {
            if(tmp.getObjectId() == objId) {
                // The loop breaks right after the removal; going on with the for-each over the
                // changed list would throw ConcurrentModificationException.
                mRenderObject.remove(index);
                break;
            }
            index ++;
        }
    }

    /**
     * すべてのキャッシュを削除する
     */
    private void deleteAllObject() {
        // イメージを先に削除する
        for(LocalRenderControlObject obj : mRenderObject) {
            if(obj.isImageReceived()) {
                AhaLog.d("[LocalRender] delete image " + obj.toString());
                mMaker.addSubCommand(new LayoutRemoveImageData(obj.getLayoutId()));
            }
        }
        // All image removals go out as one command, then all object removals as another, in the
        // same order as the single-object delete.
        sendCommand(mMaker.getQueuedCommand(false));
        // 登録情報を削除する
        for(LocalRenderControlObject obj : mRenderObject) {
            AhaLog.d("[LocalRender] delete obj " + obj.toString());
            mMaker.addSubCommand(new LayoutRemoveImgObj(obj.getLayoutId()));
        }
        sendCommand(mMaker.getQueuedCommand(false));
        // The cache is cleared whatever the two sends returned.
        mRenderObject.clear();
    }

    /**
     * レイアウトIDを開始値に戻す
     */
    public void setLayoutIdStart() {
        // Only the counter is reset; cached objects keep their layout IDs.
        mLayoutId = START_LAYOUT_ID;
    }
}
