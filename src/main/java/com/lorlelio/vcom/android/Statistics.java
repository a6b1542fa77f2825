/*
 * Shows live audio bitrates and packet-loss percentages for the logged-in client, refreshed about
 * once a second. onResume gets the client's ClientStatistics from Login, binds the text views and
 * schedules updateTimeTask on a Handler, and onStop removes it. Each tick reads cumulative
 * counters, subtracts the values saved on the previous tick, and writes the differences as
 * kilobits and loss percentages. The previous values, the 60-slot windows and the first-update
 * flags are static, so they carry over between instances of this activity and between resumes in
 * the same process.
 */
package com.lorlelio.vcom.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.lorlelio.vcom.android.network.AndroidClient;
import com.lorvidex.vcom.library.common.ClientStatistics;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Statistics extends Activity {

	/**
	 * Set to false by the first data update so that tick's output, which has no earlier sample to
	 * subtract, is never shown; nothing in this class sets them back to true, so a later instance
	 * of the activity shows its first tick.
	 */
	static private boolean 				m_bFirstReceiveAudioDataUpdate = true;
	static private boolean 				m_bFirstSendAudioDataUpdate = true;

	/**
	 * Ring buffers with one slot per tick, holding per-second packet counts for the last 60 ticks;
	 * the running sums in the fields below always equal the sum of each array's slots.
	 */
	static private int 					m_uiReceivePacketsLostLastMinute[] = new int[60];
	static private int 					m_uiReceivePacketsReceivedLastMinute[] = new int[60];
	static private int 					m_uiSendPacketsReceivedLastMinute[] = new int[60];
	static private int 					m_uiSendPacketsLostLastMinute[] = new int[60];
	
	/**
	 * Slot to overwrite on the next tick; it runs 0..59 and wraps back to 0.
	 */
	static private int					m_iReceiveSecondIndex;
	static private int					m_iSendSecondIndex;	
	
	/**
	 * Running totals over the 60-slot windows, kept by subtracting the slot being replaced and
	 * adding its new value.
	 */
	static private int					m_uiReceiveCumulativePacketsReceivedLastMinute;	
	static private int					m_uiReceiveCumulativePacketsLostLastMinute;
	static private int					m_uiSendCumulativePacketsReceivedLastMinute;
	static private int					m_uiSendCumulativePacketsLostLastMinute;
	
	/**
	 * Cumulative packet counters from the previous tick; 0 is read as "no previous sample", so a
	 * tick after a real zero reading also yields a per-second delta of 0.
	 */
	static private int					m_uiLastReceiveCumulativePacketsReceived;
	static private int					m_uiLastReceiveCumulativePacketsLost;
	static private int					m_uiLastSendCumulativePacketsReceived;
	static private int					m_uiLastSendCumulativePacketsLost;	
	
	/**
	 * Cumulative byte counters from the previous tick, with the same meaning for 0 as the packet
	 * counters.
	 */
	static private int					m_uiLastCumulativeBytesBeforeDecoding;	
	static private int					m_uiLastCumulativeBytesAfterDecoding;
	static private int					m_uiLastCumulativeBytesAfterProcessing;	
	static private int					m_uiLastCumulativeBytesBeforeProcessing;	
	static private int					m_uiLastCumulativeBytesBeforeEncoding;
	static private int					m_uiLastCumulativeBytesAfterEncoding;	
	
	private TextView					textViewClientName;
    private TextView					textViewReceiveAudioBeforeDecoding;
    private TextView					textViewReceiveAudioAfterDecoding;
    private TextView					textViewReceiveAudioAfterResampling;
	private TextView					textViewSendAudioAfterEncoding;
    private TextView					textViewSendAudioBeforeResampling;
    private TextView					textViewSendAudioAfterResampling;
	private TextView					textViewReceivePacketLossLastMinute;
    private TextView					textViewReceivePacketLossLastSecond;
    private TextView					textViewReceivePacketLossSinceLogin;
	private TextView					textViewSendPacketLossLastMinute;
    private TextView					textViewSendPacketLossLastSecond;
    private TextView					textViewSendPacketLossSinceLogin;		

    /**
     * Fetched in onResume; when it is null, no views are bound and no tick is scheduled.
     */
    protected ClientStatistics 			clientStatistics;    
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread and may touch the views directly.
     */
    private Handler 					handler = new Handler();


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);
    }


	@Override
	protected void onResume() {
		super.onResume();

		//
		//  Get android client object and statistics object
		//
		AndroidClient client;
		client = Login.getAndroidClient();
		clientStatistics = client.getClientStatistics();

		//
		//  Find text views used to display data
		//
		if (clientStatistics != null) {
			// Views are looked up only when statistics exist, which is the only case in which the
			// update task runs and uses them.
			textViewClientName = (TextView) findViewById(R.id.textViewClientName);
			textViewReceiveAudioAfterDecoding = (TextView) findViewById(R.id.textViewReceiveAudioAfterDecoding);
			textViewReceiveAudioAfterResampling = (TextView) findViewById(R.id.textViewReceiveAudioAfterResampling);
			textViewReceiveAudioBeforeDecoding  = (TextView) findViewById(R.id.textViewReceiveAudioBeforeDecoding);
			textViewSendAudioAfterEncoding = (TextView) findViewById(R.id.textViewSendAudioAfterEncoding);
			textViewSendAudioAfterResampling = (TextView) findViewById(R.id.textViewSendAudioAfterResampling);
			textViewSendAudioBeforeResampling = (TextView) findViewById(R.id.textViewSendAudioBeforeResampling);
			textViewReceivePacketLossLastMinute = (TextView) findViewById(R.id.textViewReceivePacketLossLastMinute);
			textViewReceivePacketLossLastSecond = (TextView) findViewById(R.id.textViewReceivePacketLossLastSecond);
			textViewReceivePacketLossSinceLogin = (TextView) findViewById(R.id.textViewReceivePacketLossSinceLogin);
			textViewSendPacketLossLastMinute = (TextView) findViewById(R.id.textViewSendPacketLossLastMinute);
			textViewSendPacketLossLastSecond = (TextView) findViewById(R.id.textViewSendPacketLossLastSecond);
			textViewSendPacketLossSinceLogin = (TextView) findViewById(R.id.textViewSendPacketLossSinceLogin);
			
			String clientName;
			// Falls back to the talk label when the listen label is null or only whitespace.
			clientName = client.getListenLabelDescription();
		      if ((clientName == null) || (clientName.trim().length() == 0)) {
		    	  clientName = client.getTalkLabelDescription();
		      }
			textViewClientName.setText(clientName);
		      		

			// Start UI updates
			handler.removeCallbacks(updateTimeTask);
			// Removing pending callbacks first keeps a repeated onResume without an onStop from
			// starting a second ticking loop; the first tick comes after 250 ms.
			handler.postDelayed(updateTimeTask, 250);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the self-reposting loop so no further ticks run while the activity is stopped.
		handler.removeCallbacks(updateTimeTask);
	}


	//
	//  Gets called every second to display current status
	//
	private Runnable updateTimeTask = new Runnable() {
		public void run() {
			// Reposting at the start makes the next run start 1000 ms after this one starts, so
			// the time spent updating does not stretch the interval.
			handler.postDelayed(this, 1000);
			//
			//  Update client receive statistics
			//
			updateReceiveAudioData(
					clientStatistics.getUiCumulativeReceiveBytesBeforeDecoding(),
					clientStatistics.getUiCumulativeReceiveBytesAfterDecoding(),
					clientStatistics.getUiCumulativeReceiveBytesAfterResampling());
			//
			//  Update client send statistics
			//
			updateSendAudioData(
					clientStatistics.getUiCumulativeSendBytesBeforeResampling(),
					clientStatistics.getUiCumulativeSendBytesBeforeEncoding(),
					clientStatistics.getUiCumulativeSendBytesAfterEncoding());
			//
			//  Update client receive packet loss statistics
			//		
			updateReceiveAudioPacketLoss(
					clientStatistics.getUiCumulativePacketsReceived(),
					clientStatistics.getUiCumulativeReceivePacketsLost());
			//
			//  Update client send packet loss statistics
			//		
			updateSendAudioPacketLoss(
					clientStatistics.getUiServerCumulativePacketsReceived(),
					clientStatistics.getUiServerCumulativePacketsLost());
				
		}
	
		//
		//  Called once every second to update client receive data statistics
		//
		private void updateReceiveAudioData(
				int uiCumulativeBytesBeforeDecoding,
				int uiCumulativeBytesAfterDecoding,
				int uiCumulativeBytesAfterProcessing) {
			
			// Each delta stays 0 until a non-zero previous value exists; for example a previous
			// 50000 and a current 56000 give 6000 bytes, shown as 6000 * 8 / 1000 = 48.000
			// kilobits for the tick.
			int uiBytesBeforeDecoding = 0;
			int uiBytesAfterDecoding = 0;
			int uiBytesAfterProcessing = 0;
			if (m_uiLastCumulativeBytesBeforeDecoding > 0) {
				uiBytesBeforeDecoding = uiCumulativeBytesBeforeDecoding - m_uiLastCumulativeBytesBeforeDecoding;
			}
			if (m_uiLastCumulativeBytesAfterDecoding > 0) {
				uiBytesAfterDecoding = uiCumulativeBytesAfterDecoding - m_uiLastCumulativeBytesAfterDecoding;
			}
			if (m_uiLastCumulativeBytesAfterProcessing > 0) {
				uiBytesAfterProcessing = uiCumulativeBytesAfterProcessing - m_uiLastCumulativeBytesAfterProcessing;
			}
			m_uiLastCumulativeBytesBeforeDecoding = uiCumulativeBytesBeforeDecoding;
			m_uiLastCumulativeBytesAfterDecoding = uiCumulativeBytesAfterDecoding;
			m_uiLastCumulativeBytesAfterProcessing = uiCumulativeBytesAfterProcessing;
			
			// On the first call the deltas are 0 because the saved values were 0, so showing is
			// skipped and only the flag is cleared.
			if (!m_bFirstReceiveAudioDataUpdate) {
				textViewReceiveAudioBeforeDecoding.setText(String.format("%6.3f", (double) uiBytesBeforeDecoding * 8 / 1000));
				textViewReceiveAudioAfterDecoding.setText(String.format("%6.3f", (double) uiBytesAfterDecoding * 8 / 1000));
				textViewReceiveAudioAfterResampling.setText(String.format("%6.3f", (double) uiBytesAfterProcessing * 8 / 1000));
			}
			else {
				m_bFirstReceiveAudioDataUpdate = false;
			}
		}


		//
		//  Called once every second to update client send data statistics
		//
		private void updateSendAudioData(
				int uiCumulativeBytesBeforeProcessing,
				int uiCumulativeBytesBeforeEncoding,
				int uiCumulativeBytesAfterEncoding){
					
			// Before-processing bytes go to the before-resampling view and before-encoding bytes
			// to the after-resampling view; otherwise this follows the same delta and first-update
			// rules as the receive side.
			int uiBytesBeforeProcessing = 0;
			int uiBytesBeforeEncoding = 0;
			int uiBytesAfterEncoding = 0;
			if (m_uiLastCumulativeBytesBeforeProcessing > 0) {
				uiBytesBeforeProcessing = uiCumulativeBytesBeforeProcessing - m_uiLastCumulativeBytesBeforeProcessing;
			}
			if (m_uiLastCumulativeBytesBeforeEncoding > 0) {
				uiBytesBeforeEncoding = uiCumulativeBytesBeforeEncoding - m_uiLastCumulativeBytesBeforeEncoding;
			}
			if (m_uiLastCumulativeBytesAfterEncoding > 0) {
				uiBytesAfterEncoding = uiCumulativeBytesAfterEncoding - m_uiLastCumulativeBytesAfterEncoding;
			}
			m_uiLastCumulativeBytesBeforeProcessing = uiCumulativeBytesBeforeProcessing;
			m_uiLastCumulativeBytesBeforeEncoding = uiCumulativeBytesBeforeEncoding;
			m_uiLastCumulativeBytesAfterEncoding = uiCumulativeBytesAfterEncoding;			
			if (!m_bFirstSendAudioDataUpdate) {
				textViewSendAudioBeforeResampling.setText(String.format("%6.3f", (double) uiBytesBeforeProcessing * 8 / 1000));
				textViewSendAudioAfterResampling.setText(String.format("%6.3f", (double) uiBytesBeforeEncoding * 8 / 1000));
				textViewSendAudioAfterEncoding.setText(String.format("%6.3f", (double) uiBytesAfterEncoding * 8 / 1000));
			}
			else {
				m_bFirstSendAudioDataUpdate = false;
			}
			
		}


		//
		//  Called once every second to update receive packet loss statistics
		//		
		private void updateReceiveAudioPacketLoss(
				int uiCumulativePacketsReceived,
				int uiCumulativePacketsLost) {

			// Per-second counts are differences of the cumulative counters and stay 0 while the
			// saved counter is 0.
			int uiPacketsReceivedLastSecond = 0;
			int uiPacketsLostLastSecond = 0;
			if (m_uiLastReceiveCumulativePacketsReceived > 0) {
				uiPacketsReceivedLastSecond = uiCumulativePacketsReceived - m_uiLastReceiveCumulativePacketsReceived;
			}			
			if (m_uiLastReceiveCumulativePacketsLost > 0) {
				uiPacketsLostLastSecond = uiCumulativePacketsLost - m_uiLastReceiveCumulativePacketsLost;
			}
			m_uiLastReceiveCumulativePacketsReceived = uiCumulativePacketsReceived;
			m_uiLastReceiveCumulativePacketsLost = uiCumulativePacketsLost;
			
			// Slides the 60-tick window: subtract the count stored 60 ticks ago in this slot,
			// store the new count, then add it; for example a sum of 3000 with an old slot value
			// of 50 and a new count of 48 becomes 2998.
			m_uiReceiveCumulativePacketsReceivedLastMinute = m_uiReceiveCumulativePacketsReceivedLastMinute - m_uiReceivePacketsReceivedLastMinute[m_iReceiveSecondIndex];
			m_uiReceiveCumulativePacketsLostLastMinute = m_uiReceiveCumulativePacketsLostLastMinute - m_uiReceivePacketsLostLastMinute[m_iReceiveSecondIndex];
			
			m_uiReceivePacketsReceivedLastMinute[m_iReceiveSecondIndex] = uiPacketsReceivedLastSecond;
			m_uiReceivePacketsLostLastMinute[m_iReceiveSecondIndex] = uiPacketsLostLastSecond;

			m_uiReceiveCumulativePacketsReceivedLastMinute = m_uiReceiveCumulativePacketsReceivedLastMinute + m_uiReceivePacketsReceivedLastMinute[m_iReceiveSecondIndex];
			m_uiReceiveCumulativePacketsLostLastMinute = m_uiReceiveCumulativePacketsLostLastMinute + m_uiReceivePacketsLostLastMinute[m_iReceiveSecondIndex];
			// Wrapping at 60 makes the next tick overwrite the oldest slot.
			m_iReceiveSecondIndex++;
			if (m_iReceiveSecondIndex >= 60) {
				m_iReceiveSecondIndex = 0;
			}
			
			double dblReceivePacketsLostLastSecond = 0.0;
			double dblReceivePacketsLostLastMinute = 0.0;
			double dblReceivePacketsLostOverall = 0.0;
			// Loss is lost / (received + lost) * 100, so 2 lost and 48 received give 4.0; each
			// figure stays 0.0 when its received count is 0, even if packets were lost.
			if (uiPacketsReceivedLastSecond > 0) {
				dblReceivePacketsLostLastSecond = (double) uiPacketsLostLastSecond / (uiPacketsReceivedLastSecond + uiPacketsLostLastSecond) * 100;
			}
			if (m_uiReceiveCumulativePacketsReceivedLastMinute > 0) {
				dblReceivePacketsLostLastMinute = (double) m_uiReceiveCumulativePacketsLostLastMinute / (m_uiReceiveCumulativePacketsReceivedLastMinute + m_uiReceiveCumulativePacketsLostLastMinute) * 100;
			}
			if (uiCumulativePacketsReceived > 0) {
				dblReceivePacketsLostOverall = (double) uiCumulativePacketsLost / (uiCumulativePacketsReceived + uiCumulativePacketsLost) * 100;			
			}			
			// String.format uses the default locale, so the decimal separator follows the device
			// settings.
			textViewReceivePacketLossLastSecond.setText(String.format("%2.1f", dblReceivePacketsLostLastSecond));
			textViewReceivePacketLossLastMinute.setText(String.format("%2.1f", dblReceivePacketsLostLastMinute));
			textViewReceivePacketLossSinceLogin.setText(String.format("%2.1f", dblReceivePacketsLostOverall));
			
		}

		
		//
		//  Called once every second to update send packet loss statistics
		//		
		private void updateSendAudioPacketLoss(
				int uiSendCumulativePacketsReceived,
				int uiSendCumulativePacketsLost) {

			// Works on the server-side send counters passed in by run, with its own saved values,
			// window arrays and index, and the same delta rule as the receive side.
			int uiSendPacketsReceivedLastSecond = 0;
			int uiSendPacketsLostLastSecond = 0;
			if (m_uiLastSendCumulativePacketsReceived > 0) {
				uiSendPacketsReceivedLastSecond = uiSendCumulativePacketsReceived - m_uiLastSendCumulativePacketsReceived;
			}			
			if (m_uiLastSendCumulativePacketsLost > 0) {
				uiSendPacketsLostLastSecond = uiSendCumulativePacketsLost - m_uiLastSendCumulativePacketsLost;
			}
			m_uiLastSendCumulativePacketsReceived = uiSendCumulativePacketsReceived;
			m_uiLastSendCumulativePacketsLost = uiSendCumulativePacketsLost;
			
			// Same sliding-window update as the receive side, using the send arrays and
			// m_iSendSecondIndex.
			m_uiSendCumulativePacketsReceivedLastMinute = m_uiSendCumulativePacketsReceivedLastMinute - m_uiSendPacketsReceivedLastMinute[m_iSendSecondIndex];
			m_uiSendCumulativePacketsLostLastMinute = m_uiSendCumulativePacketsLostLastMinute - m_uiSendPacketsLostLastMinute[m_iSendSecondIndex];
			
			m_uiSendPacketsReceivedLastMinute[m_iSendSecondIndex] = uiSendPacketsReceivedLastSecond;
			m_uiSendPacketsLostLastMinute[m_iSendSecondIndex] = uiSendPacketsLostLastSecond;

			m_uiSendCumulativePacketsReceivedLastMinute = m_uiSendCumulativePacketsReceivedLastMinute + m_uiSendPacketsReceivedLastMinute[m_iSendSecondIndex];
			m_uiSendCumulativePacketsLostLastMinute = m_uiSendCumulativePacketsLostLastMinute + m_uiSendPacketsLostLastMinute[m_iSendSecondIndex];
			m_iSendSecondIndex++;
			if (m_iSendSecondIndex >= 60) {
				m_iSendSecondIndex = 0;
			}
			
			double dblSendPacketsLostLastSecond = 0.0;
			double dblSendPacketsLostLastMinute = 0.0;
			double dblSendPacketsLostOverall = 0.0;
			// Same percentage formula and zero-received guard as the receive side.
			if (uiSendPacketsReceivedLastSecond > 0) {
				dblSendPacketsLostLastSecond = (double) uiSendPacketsLostLastSecond / (uiSendPacketsReceivedLastSecond + uiSendPacketsLostLastSecond) * 100;
			}
			if (m_uiSendCumulativePacketsReceivedLastMinute > 0) {
				dblSendPacketsLostLastMinute = (double) m_uiSendCumulativePacketsLostLastMinute / (m_uiSendCumulativePacketsReceivedLastMinute + m_uiSendCumulativePacketsLostLastMinute) * 100;
			}
			if (uiSendCumulativePacketsReceived > 0) {
				dblSendPacketsLostOverall = (double) uiSendCumulativePacketsLost / (uiSendCumulativePacketsReceived + uiSendCumulativePacketsLost) * 100;			
			}			
			textViewSendPacketLossLastSecond.setText(String.format("%2.1f", dblSendPacketsLostLastSecond));
			textViewSendPacketLossLastMinute.setText(String.format("%2.1f", dblSendPacketsLostLastMinute));
			textViewSendPacketLossSinceLogin.setText(String.format("%2.1f", dblSendPacketsLostOverall));
			
		}
		
		
		//
		//  Get total CPU usage
		////
		private float getCpuUsage(){
			// Samples the aggregate CPU line of /proc/stat twice and returns the busy share of the
			// ticks that passed between samples, as a fraction from 0 to 1.
			float cpuUsage = 0.0f;
			try {
				RandomAccessFile randomAccessFile = null;
				randomAccessFile = new RandomAccessFile("/proc/stat", "r");
				
				//  Column 5 is the idle column
				String [] toks = randomAccessFile.readLine().split(" ");
				// The line starts "cpu" followed by two spaces, so splitting on single spaces
				// leaves an empty token at index 1; user, nice and system are at 2 to 4, idle at
				// 5, and iowait, irq and softirq at 6 to 8, all six non-idle fields counting as
				// busy.
				long idle1 = Long.parseLong(toks[5]);
				long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
						 + Long.parseLong(toks[6]) + Long.parseLong(toks[7])+ Long.parseLong(toks[8]);				
				try { 
					// The 360 ms sleep sets the sampling interval; the thread calling this method
					// blocks for that time.
					Thread.sleep(360); 
				}
				catch (Exception e) { 
				}
		
				// Seeking back to offset 0 rereads the first line, giving the second sample.
				randomAccessFile.seek(0);
				String load  = randomAccessFile.readLine();
				randomAccessFile.close();

				toks = load.split(" ");
				long idle2 = Long.parseLong(toks[5]);
				long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
						 + Long.parseLong(toks[6]) + Long.parseLong(toks[7])+ Long.parseLong(toks[8]);
				// Busy ticks gained over all ticks gained; for example 30 busy and 60 idle ticks
				// give 30 / 90 = 0.333, and if no ticks passed the float division yields NaN.
				cpuUsage = (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

			} catch (IOException ex) {
				// On an I/O error the stack trace is printed and 0.0 is returned; parse errors
				// from Long.parseLong are not caught here.
				ex.printStackTrace();
			}
			return cpuUsage;
		}			
		
	};

}
