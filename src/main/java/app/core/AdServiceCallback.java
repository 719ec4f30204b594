/*
 * Callback contract for results sent back from an ad service. It has one method per numbered
 * result kind, plus onDataHolder for raw DataHolder data and onStatus for a Status. Because it
 * extends IInterface, each implementation must also supply asBinder(), following the Android
 * binder contract.
 */
package app.core;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public interface AdServiceCallback extends IInterface {
    /**
     * Receives results delivered as a DataHolder rather than as a typed result object.
     */
    void onDataHolder(DataHolder dataHolder);

    void onMessage01(CallbackResult01 result);

    void onMessage02(CallbackResult02 result);

    void onMessage03(CallbackResult03 result);

    void onMessage04(CallbackResult04 result);

    void onMessage05(CallbackResult05 result);

    void onMessage06(CallbackResult06 result);

    void onMessage07(CallbackResult07 result);

    void onMessage08(CallbackResult08 result);

    void onMessage09(CallbackResult09 result);

    void onMessage10(CallbackResult10 result);

    void onMessage11(CallbackResult11 result);

    void onMessage12(CallbackResult12 result);

    void onMessage13(CallbackResult13 result);

    void onMessage14(CallbackResult14 result);

    void onMessage15(CallbackResult15 result);

    void onMessage16(CallbackResult16 result);

    /**
     * Takes the same CallbackResult12 type as onMessage12. An implementation can tell the two
     * deliveries apart only by which method was invoked.
     */
    void onMessage17(CallbackResult12 result);

    void onMessage18(CallbackResult18 result);

    void onMessage19(CallbackResult19 result);

    void onMessage20(CallbackResult20 result);

    void onMessage21(CallbackResult21 result);

    void onMessage22(CallbackResult22 result);

    void onMessage23(CallbackResult23 result);

    void onMessage24(CallbackResult24 result);

    void onMessage25(CallbackResult25 result);

    void onMessage26(CallbackResult26 result);

    void onMessage27(CallbackResult27 result);

    void onMessage28(CallbackResult28 result);

    void onMessage29(CallbackResult29 result);

    void onMessage30(CallbackResult30 result);

    void onMessage31(CallbackResult31 result);

    void onMessage32(CallbackResult32 result);

    void onMessage33(CallbackResult33 result);

    void onMessage34(CallbackResult34 result);

    void onMessage35(CallbackResult35 result);

    void onMessage36(CallbackResult36 result);

    void onMessage37(CallbackResult37 result);

    /**
     * Receives a bare Status when a call reports only its outcome and carries no payload.
     */
    void onStatus(Status status);
}
