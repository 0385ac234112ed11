/*
 * Keeps the in-memory call log, at most 50 entries with the newest at the end, mirrors each
 * addition and removal into the database, and notifies every registered listener after each
 * change. initCallLog replaces the list with the records held by AppManager. addCallInfo drops
 * entries that have any empty required field or a uuid already present. Adding and removing are
 * synchronized on the class, while reads and listener registration are not.
 */
package com.solredex.phone.call;

import com.solredex.phone.AppManager;
import com.solredex.phone.model.call.CallInfo;

import java.util.ArrayList;
import java.util.List;

public class CallLogManager {
    // 限制50条记录
    private static List<CallInfo> callInfoList = new ArrayList<CallInfo>(50);

    private static final List<CallLogUpdatedListener> listenerList = new ArrayList<CallLogUpdatedListener>();

    /**
     * Returns the stored list itself, so callers see later changes and any change they make alters
     * the log.
     */
    public static List<CallInfo> getCallInfoList() {
        return callInfoList;
    }
    // 添加呼叫信息
    public synchronized static void addCallInfo( CallInfo callInfo ) {
        if ( callInfo==null )
            return;
        // 检测通话UUID 为空
        if ( callInfo.getUuid()==null||callInfo.getUuid().isEmpty() )
            return;
        // 检测本用用户为空
        if ( callInfo.getLoacalNumber()==null||callInfo.getLoacalNumber().isEmpty() )
            return;
        // 检测远方用户号码
        if ( callInfo.getRemoteNumber()==null||callInfo.getRemoteNumber().isEmpty() )
            return;
        // 检查远方用户名称
        if ( callInfo.getRemoteName()==null||callInfo.getRemoteName().isEmpty() )
            return;

        // 远方电话是否为空
        if ( callInfo.getRemoteDisplayNumber()==null||callInfo.getRemoteDisplayNumber().isEmpty() )
            return;
        // 远方国家代码
        if ( callInfo.getCalleeNcc()==null||callInfo.getCalleeNcc().isEmpty() )
            return;
        // 是否重复数据
        for ( CallInfo item : callInfoList ) {
            // A matching uuid means the call is already logged; nothing is stored and no listener
            // is told.
            if ( item.getUuid().equals(callInfo.getUuid()) )
                return;
        }
        // 通话记录最大为50
        int count = callInfoList.size();
        // 50 小于
        if ( count<50 ) {
            callInfoList.add(count, callInfo);
        } else {
            // At 50 entries the oldest, at index 0, is removed first, leaving 49, so adding at
            // index 49 appends the new entry at the end.
            callInfoList.remove(0);
            callInfoList.add(49, callInfo);
        }
        // Listeners are told before the database write.
        updateCallLog();
        // 更新呼叫数据库
        AppManager.getInstance().getDbHelper().addCallInfo(callInfo);
    }
    // 删除呼叫信息
    public synchronized static void removeCallInfo( int position ) {
        // The position must lie in 0..49 and within the list; the entry is read before removal so
        // its uuid can delete the matching database row.
        if ( position<50&&position>=0 ) {
            CallInfo cdr = callInfoList.get(position);
            // 移除通话
            callInfoList.remove(position);
            // 更新数据
            updateCallLog();
            // 更新数据库信息
            AppManager.getInstance().getDbHelper().deleteCallInfo(cdr.getUuid());
        }
    }

    public static void addCallLogUpdatedListener( CallLogUpdatedListener listener ) {
        // Null and already-registered listeners are ignored; notification follows registration
        // order.
        if ( listener!=null&&!listenerList.contains(listener) )
            listenerList.add(listener);
    }

    public static void removeCallLogUpdatedListener( CallLogUpdatedListener listener ) {
        listenerList.remove(listener);
    }

    public static void initCallLog() {
        // Replaces the list object, so a list obtained earlier from getCallInfoList no longer
        // reflects the log.
        callInfoList = AppManager.getInstance().getCdrList();
    }

    private static void updateCallLog() {
        for ( CallLogUpdatedListener listener : listenerList  ) {
            listener.onCallLogUpdated();
        }
    }
}
