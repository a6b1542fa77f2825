/*
 * Shows call-waiting selectors as child views of a linear layout, each view keyed by its
 * selector's labelId, and forwards the talk, listen, transmit-update and selector-state events of
 * those views to the hosting activity. The host must implement CallWaitingFragmentListener, which
 * onAttach enforces. onCreate creates the id list, and onViewCreated stores the root view and the
 * app version. updateCallWaitingSelector adds a view for a new selector when asked to and
 * refreshes an existing one. updateSelectors removes views whose ids have left the control panel
 * map and hides the heading when the layout is empty. Both update methods need onViewCreated to
 * have run first.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlelio.vcom.android.ControlPanelActivity;
import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CallWaitingFragment extends Fragment implements SelectorGridItem.GridItemListener {

    private static final String LOG_TAG = "CallWaitingFragment";
    /**
     * Holds the labelIds of the views this fragment added, kept in step with the layout's children
     * so that removal can walk the ids.
     */
    private ArrayList<Short> mCallWaitingSelectorList;
    private View mView;
    /**
     * Passed to each new call-waiting item; it stays null when no arguments are set.
     */
    private Version mVersion;
    /**
     * Set in onAttach; every grid-item callback dereferences it.
     */
    private CallWaitingFragmentListener mCallWaitingFragmentListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView()");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.call_waiting_layout, container, false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.v(LOG_TAG, "onViewStateRestored()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(LOG_TAG, "onViewCreated()");
        mView = view;

        Bundle args = getArguments();
        if (args != null) {
            // If the arguments lack this key, mVersion becomes null.
            mVersion = (Version) args.getSerializable(ControlPanelActivity.KEY_APP_VERSION);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "onCreate()");
        mCallWaitingSelectorList = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "onResume()");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach()");

        try {
            // A host that does not implement the interface fails right away with a message naming
            // the activity, not later at the first callback.
            mCallWaitingFragmentListener = (CallWaitingFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CallWaitingFragmentListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(LOG_TAG, "onDetach()");
    }

    /**
     * Update Call Waiting selector list when control panel becomes active/inactive
     * @param controlPanelSelectorMap
     */
    public void updateSelectors(HashMap<Short, ClientSelectorDescriptor> controlPanelSelectorMap) {
        LinearLayout callWaitingLinearLayout = (LinearLayout) mView.findViewById(R.id.callWaitingLinearLayout);

        //remove Call Waiting selectors that are not in selector list anymore
        Iterator<Short> mCallWaitingSelectorListIterator = mCallWaitingSelectorList.iterator();
        // Removal goes through the iterator so that the list can shrink during the walk without a
        // ConcurrentModificationException.
        while(mCallWaitingSelectorListIterator.hasNext()) {
            Short selectorId = mCallWaitingSelectorListIterator.next();

            if (!controlPanelSelectorMap.containsKey(selectorId)) {
                mCallWaitingSelectorListIterator.remove();
                // The lookup works because each added view had its id set to its labelId; the
                // Short is unboxed to an int id.
                SelectorGridItem selectorViewToRemove = (SelectorGridItem) callWaitingLinearLayout.findViewById(selectorId);
                callWaitingLinearLayout.removeView(selectorViewToRemove);
            }
        }

        TextView callWaitingTextView = (TextView) mView.findViewById(R.id.textViewCallWaiting);

        //show or hide 'Call Waiting' TextView, based on existence of Call Waiting selectors
        callWaitingTextView.setVisibility((callWaitingLinearLayout.getChildCount() == 0) ? TextView.GONE : TextView.VISIBLE);
    }

    /**
     *
     * @param shouldAddCallWaitingSelector - indicates whether the selector should be included in Call Waiting
     * @param client
     * @param clientSelectorDescriptor
     * @param labelInfo
     * @param selectorGraphicsUtil
     */
    public void updateCallWaitingSelector(Boolean shouldAddCallWaitingSelector, Client client, ClientSelectorDescriptor clientSelectorDescriptor, LabelInfo labelInfo, SelectorGraphicsUtil selectorGraphicsUtil) {
        LinearLayout callWaitingLinearLayout = (LinearLayout) mView.findViewById(R.id.callWaitingLinearLayout);

        //find Call Waiting selector view if it is already in list
        SelectorCallWaitingItem selectorViewToEdit = (SelectorCallWaitingItem) callWaitingLinearLayout.findViewById(clientSelectorDescriptor.labelId);

        //if it does not exist, create Call Waiting selector item and add it to list
        if (selectorViewToEdit == null) {
            // A null flag counts as false. A false flag does not remove an existing view, because
            // removal happens only in updateSelectors.
            if (shouldAddCallWaitingSelector != null && shouldAddCallWaitingSelector) {
                selectorViewToEdit = new SelectorCallWaitingItem(getActivity().getApplicationContext(), null, this, client, clientSelectorDescriptor, labelInfo, selectorGraphicsUtil, mVersion);
                selectorViewToEdit.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                selectorViewToEdit.setTouchListener(clientSelectorDescriptor, labelInfo);

                // The id is recorded and set before the view is added, so later lookups and
                // updateSelectors can find it.
                mCallWaitingSelectorList.add(clientSelectorDescriptor.labelId);
                selectorViewToEdit.setId(clientSelectorDescriptor.labelId);
                callWaitingLinearLayout.addView(selectorViewToEdit);
            }
        }

        //if selector exists, update its view with selector descriptor
        if (selectorViewToEdit != null)
            selectorViewToEdit.updateSelector(clientSelectorDescriptor, labelInfo);
    }

    @Override
    public void onGridItemDataSetChanged() {

    }

    @Override
    public void onGridItemTalkOn(int delta, ClientSelectorDescriptor clientSelectorDescriptor) {
        // The grid-item callbacks here pass their arguments unchanged to the host listener.
        mCallWaitingFragmentListener.onCallWaitingItemTalkOn(delta, clientSelectorDescriptor);
    }

    @Override
    public void onGridItemListenOn(int delta) {
        mCallWaitingFragmentListener.onCallWaitingItemListenOn(delta);
    }

    @Override
    public void onGridItemUpdateAudioTx() {
        mCallWaitingFragmentListener.onCallWaitingItemUpdateAudioTx();
    }

    @Override
    public void onGridItemSendSelectorState(ClientSelectorDescriptor clientSelectorDescriptor, boolean isTx) {
        mCallWaitingFragmentListener.onCallWaitingItemSendSelectorState(clientSelectorDescriptor, isTx);
    }

    @Override
    public void onGridItemRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * The host activity implements this interface to receive the events of the call-waiting items.
     */
    public interface CallWaitingFragmentListener {
        public void onCallWaitingItemTalkOn(int delta, ClientSelectorDescriptor clientSelectorDescriptor);
        public void onCallWaitingItemListenOn(int delta);
        public void onCallWaitingItemUpdateAudioTx();
        public void onCallWaitingItemSendSelectorState(ClientSelectorDescriptor clientSelectorDescriptor, boolean isTx);
    }
}
