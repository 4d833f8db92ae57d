/*
 * Holds the call log list behind the search adapter and formats the number and time shown for each
 * entry. setData with a CallHistoryFiltered keeps it as the source for later search calls and
 * copies its calls into the list; search replaces the list with that source's matches without
 * changing the source. Either update notifies the registered adapter with a full refresh.
 */
package io.summa.coligo.softphone.adapter.calllog.search;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import io.summa.coligo.grid.callhistory.CallLog;
import io.summa.coligo.grid.callhistory.clients.CallHistoryFiltered;
import io.summa.coligo.grid.helper.JodaTimeHelper;
import io.summa.coligo.grid.utils.PhonebookUtils;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.utils.TimeUtils;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

/**
 * Adapter provider class to serve {@link CallLog} data
 */
public class CallListSearchAdapterProvider {

	private final FragmentActivity mContext;

	/**
	 * Copy-on-write list, so a reader iterating it never sees a half-applied update; getData hands
	 * out this same live list.
	 */
	private final CopyOnWriteArrayList<CallLog> data;
	private CallListSearchAdapter mAdapter;

	private CallHistoryFiltered callHistoryFiltered;
	private final String tag;

	public CallListSearchAdapterProvider(@NonNull FragmentActivity context) {
		mContext = context;
		data = new CopyOnWriteArrayList<>();
		// A default instance lets search run before setData has supplied one.
		callHistoryFiltered = new CallHistoryFiltered();
		tag = CallListSearchAdapterProvider.class.getSimpleName();
	}

	public void setAdapter(CallListSearchAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	public void setData(CallHistoryFiltered callHistoryFiltered) {
		this.callHistoryFiltered = callHistoryFiltered;
		data.clear();
		data.addAll(callHistoryFiltered.getCalls());
		Log.d(tag, "Setting the data, size: " + data.size());
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setData(@NonNull Collection<CallLog> newData) {
		data.clear();
		data.addAll(newData);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public List<CallLog> getData() {
		return data;
	}

	public int getItemCount() {
		return data.size();
	}

	public CallLog getItem(int group) {
		// Throws IndexOutOfBoundsException for a position outside 0 to getItemCount minus one.
		return data.get(group);
	}

	public String resolveTimestamp(CallLog callLog) {
		long timestamp = JodaTimeHelper.parseDateToMillis(callLog.getStartTime());
		DateTime dateTime = new DateTime(timestamp);

		int hour = dateTime.getHourOfDay();
		int minute = dateTime.getMinuteOfHour();
		int day = dateTime.getDayOfMonth();
		int month = dateTime.getMonthOfYear();
		int year = dateTime.getYear();

		StringBuilder stringBuilder = new StringBuilder();

		// Today shows zero-padded time, e.g. hour 9 and minute 5 give 09:05; yesterday shows the
		// localized word; older calls show day/month/year, e.g. day 3 and month 7 give 03/07/
		// followed by the full year.
		if (TimeUtils.isToday(timestamp)) {
			stringBuilder.append(hour < 10 ? "0" + hour : hour)
					.append(":")
					.append(minute < 10 ? "0" + minute : minute);
		} else if (TimeUtils.isYesterday(timestamp)) {
			stringBuilder.append(mContext.getString(R.string.call_log_yesterday));
		} else {
			stringBuilder.append(day < 10 ? "0" + day : day)
					.append("/")
					.append(month < 10 ? "0" + month : month)
					.append("/")
					.append(year);
		}
		return stringBuilder.toString();
	}

	public String resolvePhoneNumber(CallLog callLog) {
		// Incoming calls show the caller; any other direction value shows the callee.
		return PhonebookUtils.formatCallHistoryNumber(
				Objects.equals(callLog.getDirection(), "incoming") ? callLog.getCaller() : callLog.getCallee(),
				mContext
		);
	}

	public FragmentActivity getContext() {
		return mContext;
	}

	public void search(@NonNull String query) {
		setData(callHistoryFiltered.search(query));
	}
}
