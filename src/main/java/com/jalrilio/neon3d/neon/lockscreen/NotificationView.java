/*
 * Shows the device's notifications in a list on the lock screen and keeps that list in step with
 * the notification listener service through broadcasts limited to this app's package. One shared
 * instance is set up by init, which registers a receiver for ADD, UPDATE and REMOVED, sends
 * SHOW_ALL, and wires swipe-to-dismiss and tap handling; unregister drops the receiver again. The
 * receiver reads each bean from the service's shared map by key and passes it to the adapter,
 * which keeps beans newest first and renders each one's small RemoteViews, recoloring
 * system-styled or transparent ones to white. User dismissals go back to the service as CLEAR and
 * CLEAR_ALL broadcasts.
 */
package com.jalrilio.neon3d.neon.lockscreen;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.jalrilio.neon3d.neon.services.NotificationsListenerService;
import com.jalrilio.neon3d.neon.views.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;

/** Lock Screen Notification Helper */
public class NotificationView {

    /**
     * SHOW_ALL, CLEAR_ALL and CLEAR are sent from this class, while ADD, UPDATE and REMOVED are
     * the actions its receiver handles; every send sets this app's package so the intent is
     * delivered only inside the app.
     */
    public static final String ACTION_NOTIFICATION_SHOW_ALL    = "com.jalrilio.lock.screen.NotificationAction.SHOW_ALL";
    public static final String ACTION_NOTIFICATION_CLEAR_ALL   = "com.jalrilio.lock.screen.NotificationAction.CLEAR_ALL";
    public static final String ACTION_NOTIFICATION_CLEAR       = "com.jalrilio.lock.screen.NotificationAction.CLEAR";
    public static final String ACTION_NOTIFICATION_ADD         = "com.jalrilio.lock.screen.NotificationAction.ADD";
    public static final String ACTION_NOTIFICATION_UPDATE      = "com.jalrilio.lock.screen.NotificationAction.UPDATE";
    public static final String ACTION_NOTIFICATION_REMOVED     = "com.jalrilio.lock.screen.NotificationAction.REMOVED";

    /**
     * Created eagerly; the view and adapter fields below stay null until init has run past its
     * early returns.
     */
    private static NotificationView instance = new NotificationView();

    private ListView   mListView;
    private InfoListAdapter mAdapter;
    private Context    mContext;
    private View       container;
    private View       clearNotification;

    private NotificationView(){

    }

    public static NotificationView getInstance(){
        return instance;
    }

    /**
     * Returns early, leaving the fields null, below API 18 or when notifications are turned off;
     * only the full path registers the receiver and builds the list, so later broadcasts and taps
     * depend on that path having run.
     */
    public void init(final Context context, final View root, final ILocker lock){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        mContext = context;
        final PreferencesHelper appPreference = lock.getPreferenceHelper();

        container = root.findViewById(R.id.notifiation_container);
        container.setVisibility(View.INVISIBLE);
        // Both the system listener grant and the app preference must be on; otherwise the
        // container stays hidden and no receiver is registered.
        if (!NotificationView.isEnabled(mContext) || !appPreference.isNotificationEnabled()){
            container.setVisibility(View.INVISIBLE);
            return;
        }
        IntentFilter iF = new IntentFilter();
        iF.addAction( ACTION_NOTIFICATION_ADD    );
        iF.addAction( ACTION_NOTIFICATION_UPDATE );
        iF.addAction( ACTION_NOTIFICATION_REMOVED );
        try{
            // From API 33 a runtime-registered receiver must state whether it is exported;
            // NOT_EXPORTED keeps it to this app's own broadcasts. Any registration failure is
            // swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, iF, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, iF);
            }
        }catch (Exception ignore){}

        mListView = root.findViewById(R.id.list_noti);
        clearNotification = root.findViewById(R.id.im_clear_all_notification);
        clearNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.sendBroadcast( new Intent(ACTION_NOTIFICATION_CLEAR_ALL).setPackage(mContext.getPackageName()) );
            }
        });

        mAdapter = new InfoListAdapter(mContext);
        mListView.setAdapter(mAdapter);

        // The list is emptied before SHOW_ALL is sent, so it is rebuilt only from the broadcasts
        // that arrive after the request.
        mAdapter.clearAll();
        try {
            mContext.sendBroadcast( new Intent(ACTION_NOTIFICATION_SHOW_ALL).setPackage(mContext.getPackageName()) );
        } catch (Exception ignore) {}

        SwipeDismissListViewTouchListener swipeListener = new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive in reverse-sorted order, so removing each by index leaves the
                // ones still pending in place; for [5, 2], index 5 goes first and index 2 is
                // unaffected. CLEAR is sent with the bean's id, key and package before its row is
                // removed.
                for (int p : reverseSortedPositions) {
                    NTBean b = mAdapter.getItem(p);
                    Intent intent = new Intent(ACTION_NOTIFICATION_CLEAR);
                    intent.putExtra(NotificationsListenerService.EVENT_ID, b.mId);
                    intent.putExtra(NotificationsListenerService.EVENT_KEY, b.mKey);
                    intent.putExtra(NotificationsListenerService.EVENT_PACKAGE, b.packageName);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                    mAdapter.removeAt(p);
                }
                invalidateItems();
            }

            @Override
            public boolean canDismiss(int position) {
                // Only cancelable beans can be swiped away; if the lookup throws, the row is
                // treated as dismissable.
                try {
                    Log.e("canDismiss", mAdapter.getItem(position).toString());
                    return mAdapter.getItem(position).cancelable;
                } catch (Exception e) {
                }
                return true;
            }
        });

        // The swipe listener is given the lock screen's pager, found through the Locker singleton,
        // so that view must already exist when init runs.
        final ViewPager mPager = Locker.getInsntance().getLockerView().findViewById(R.id.viewpager);
        swipeListener.setViewPager(mPager);
        mListView.setOnTouchListener(swipeListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap hands the bean's PendingIntent, if it has one, to the locker; with secure
                // lock on, the pager moves to page 0 instead of unlocking, otherwise the screen
                // unlocks.
                NTBean b = mAdapter.getItem(position);
                if(b.pIntent != null)
                    lock.setPendingIntent( b.pIntent );
                if(appPreference.isSecuredLockEnabled()) {
                    mPager.setCurrentItem(0);
                    return;
                }else{
                    lock.unlockScreen(true);
                }
            }
        });
    }

    /**
     * Called after each add, remove, dismiss or clear; the clear-all button is shown only when at
     * least one stored bean is cancelable.
     */
    private void invalidateItems(){
        if(mAdapter.getCount() > 0) {
            container.setVisibility(View.VISIBLE);
            clearNotification.setVisibility( mAdapter.isAnyCancelable() ? View.VISIBLE : View.INVISIBLE );
        }
        else
            container.setVisibility(View.INVISIBLE);
    }

    public void unregister(Context mContext) {
        // The receiver field is set at construction and never cleared, so only the context is
        // checked; unregistering a receiver that init never registered throws, and that exception
        // is swallowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if(mContext != null && mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            }catch (Exception ignored){}
        }
    }

    /**
     * Each branch changes the adapter while holding its lock and then refreshes the container and
     * clear-all visibility.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String a = intent.getAction();
            if(a == null) return;

            // UPDATE empties the list; the ADDs that follow it fill it again.
            if (a.equals(ACTION_NOTIFICATION_UPDATE)) {
                synchronized (mAdapter) {
                    mAdapter.clearAll();
                    invalidateItems();
                }
            } else if (a.equals(ACTION_NOTIFICATION_ADD)) {
                // ADD carries only the key; the bean comes from the service's static map, and a
                // missing key or a null entry drops the broadcast.
                String key = intent.getExtras().getString(NotificationsListenerService.EVENT_KEY);
                if(!NotificationsListenerService._notifications.containsKey(key))
                    return;
                NTBean b = NotificationsListenerService._notifications.get(key);
                if(b == null)
                    return;
                synchronized (mAdapter) {
                    mAdapter.add(b);
                    invalidateItems();
                }
            } else if(a.equals(ACTION_NOTIFICATION_REMOVED)){
                Bundle extras = intent.getExtras();
                // The id and package are read and passed on, but the adapter matches on the key
                // alone.
                int id = extras.getInt(NotificationsListenerService.EVENT_ID);
                String pn = extras.getString(NotificationsListenerService.EVENT_PACKAGE);
                String key = extras.getString(NotificationsListenerService.EVENT_KEY);
                synchronized (mAdapter) {
                    mAdapter.remove(id, pn, key);
                    invalidateItems();
                }
            }
        }
    };

    /**
     * Secure setting whose value lists the enabled notification listeners as flattened component
     * names separated by colons.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * Returns true when any listed component belongs to this app; for "a.b/.S:c.d/.T" the split
     * gives two names, each unflattened and compared by package. Entries that fail to parse give
     * null and are skipped; an empty or missing value gives false.
     */
    public static boolean isEnabled(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;
        final String pkgName = mContext.getPackageName();
        final String flat = Settings.Secure.getString(mContext.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Holds one notification as read from the service's map; viewSmall is what the list renders,
     * and hasLarge is used only to decide which of two same-key beans the adapter keeps.
     */
    public static class NTBean {
        public int mId;
        public String mKey;
        public String packageName;
        public RemoteViews viewSmall;
        public PendingIntent pIntent;
        public boolean cancelable;
        public boolean hasLarge;

        public NTBean() {
            super();
        }

        @Override
        public String toString() {
            return "{" + "mId="+ mId +",packageName="+ packageName +",mKey="+ mKey +",cancelable="+ cancelable
                + "}";
        }

        @Override
        public boolean equals(Object o) {
            try{
                if(o instanceof NTBean){
                    NTBean second = (NTBean) o;
                    return second.mId == mId && second.mKey.endsWith(mKey) && second.packageName.equals(packageName);
                }
            }catch (Exception e){

            }
            return super.equals(o);
        }
    }

    /**
     * Keeps every bean it is given but reports at most ten rows, so only the ten newest are shown.
     */
    private static class InfoListAdapter extends BaseAdapter {
        private final List<NTBean> nInfoList;
        private LayoutInflater nInflater;
        private Context nContext;

        public InfoListAdapter(Context cxt) {
            super();
            nInfoList = new ArrayList<NTBean>();
            nInflater = LayoutInflater.from(cxt);
            this.nContext = cxt;
        }

        public synchronized void add(NTBean b) {
            try {
                // Indexes are collected first and removed after the loop, since removing from the
                // list while iterating it with for-each would throw.
                List<Integer> tobeRemoved = new ArrayList<Integer>();
                {
                    int i = 0;
                    for (NTBean bean : nInfoList) {
                        // Entries match on the notification's key.
                        if (TextUtils.equals(b.mKey, bean.mKey)) {
                            // An incoming bean without a large view never replaces a stored one
                            // with the same key that has one; the add is dropped entirely.
                            if(bean.hasLarge && !b.hasLarge) return;
                            tobeRemoved.add(i);
                        }
                        i++;
                    }
                }
                // The loop variable is an unboxed int, so remove(int) drops by position, not by
                // value.
                for (int i : tobeRemoved) nInfoList.remove(i);

                // The newest bean comes first; older ones keep their order.
                nInfoList.add(0, b);
            } catch (Exception e) {
            }
            // The early return above skips this call because the list is then unchanged.
            notifyDataSetChanged();
        }

        public synchronized boolean isAnyCancelable(){
            for(NTBean b : nInfoList){
                if (b.cancelable) return true;
            }
            return false;
        }

        public synchronized void removeAt(int pos) {
            try {
                nInfoList.remove(pos);
            } catch (Exception ignore) {
            }
            notifyDataSetChanged();
        }

        /**
         * Drops the first bean whose key equals the given key; the break in finally ends the loop
         * right after that removal, even if the removal throws. id and pn play no part in the
         * match.
         */
        public synchronized void remove(int id, String pn, String key){
            for(NTBean b : nInfoList){
                if(TextUtils.equals(b.mKey, key))
                    try {
                        nInfoList.remove(b);
                    } catch (Exception ignore) {
                    } finally {
                        break;
                    }
            }
            notifyDataSetChanged();
        }

        /**
         * Not synchronized on the adapter itself; callers hold the adapter lock.
         */
        public void clearAll() {
            nInfoList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int s = nInfoList.size();
            // With 14 beans stored, 10 rows are shown; the hidden ones still count in
            // isAnyCancelable.
            return s > 10 ? 10 : s;
        }

        @Override
        public NTBean getItem(int position) {
            return nInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = nInflater.inflate(R.layout.layout_notification_item, parent, false);
                holder = new ViewHolder();
                holder.contentView = convertView.findViewById(R.id.noti_content_view);
                holder.bigContentView = convertView.findViewById(R.id.noti_content_view_large);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NTBean b = nInfoList.get(position);
            // Recycled rows keep their earlier children, so both containers are emptied on every
            // bind; only the small view is inflated, leaving the large container empty.
            holder.contentView.removeAllViews();
            holder.bigContentView.removeAllViews();
            if(b.viewSmall != null) {
                try {
                    View vw = b.viewSmall.apply(nContext, holder.contentView);
                    holder.contentView.addView(vw);
                    // 0 means the background is not a plain ColorDrawable or is fully transparent,
                    // which is one of the two cases that trigger recoloring.
                    int color = getColor(vw);
                    Log.e("color", color+"");
                    boolean systemStyled = isSystemView(vw);
                    // recolor system-styled or transparent notification views
                    if(systemStyled || color == 0)
                        traceView(vw, systemStyled);
                } catch (Exception e) {
                }
            }

            return convertView;
        }

        /**
         * Returns the view's background color, or 0 if the background is not a plain color.
         */
        public int getColor(View vw){
            int c = 0;
            Drawable background = vw.getBackground();
            if(background instanceof ColorDrawable)
                c = ((ColorDrawable) background).getColor();
            return c;
        }

        /**
         * Depth-first search that returns true once any TextView has the platform text1 or title
         * id, or any ImageView has the platform icon id.
         */
        boolean isSystemView(View v) {
            boolean isSystem = false;
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (isSystemView(vg.getChildAt(i))) return true;
                }
            } else if(v instanceof TextView){
                int color = ((TextView) v).getCurrentTextColor();
                Log.e("textColor"+ v.getId(), color +" :islight- "+ isLight(color));
                if( v.getId() == android.R.id.text1){
                    isSystem = true;
                }else if( v.getId() == android.R.id.title){
                    isSystem = true;
                }
            }else if( v instanceof ImageView ){
                if(v.getId() == android.R.id.icon){
                    isSystem = true;
                }
            }else if( v instanceof ImageButton ){

            }

            return isSystem;
        }

        /**
         * Weighted luminance with channel weights 0.299, 0.587 and 0.114 against a threshold of
         * 186 out of 255; white gives 255 and counts as light, pure red gives about 76 and does
         * not. The result is only logged.
         */
        boolean isLight(int color){
            double luminance = 0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color);
            return luminance > 186.0;
        }

        /**
         * Walks the whole tree and sets every TextView to opaque white and tints every ImageButton
         * white; other ImageViews but the system icon are tinted only for a system-styled layout.
         */
        private void traceView(View v, boolean systemStyled) {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;

                for (int i = 0; i < vg.getChildCount(); i++) {
                    traceView(vg.getChildAt(i), systemStyled);
                }
            } else if(v instanceof TextView){
                ((TextView)v).setTextColor(0xffffffff);
            }else if( v instanceof ImageButton ){
                // ImageButton is an ImageView, so it is tested first
                ((ImageButton) v).setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
            }else if( v instanceof ImageView ){
                // The platform icon keeps its own colors.
                if(v.getId() == android.R.id.icon){
                }else{
                    // Other images get a light grey tint only when the layout was judged
                    // system-styled.
                    if(systemStyled)
                        ((ImageView)v).setColorFilter(0xfff1f1f1 ,PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        /**
         * Caches the two containers looked up when the row was inflated, so a recycled row is not
         * searched again.
         */
        public static class ViewHolder {
            public ViewGroup contentView;
            public ViewGroup bigContentView;
        }
    }
}
