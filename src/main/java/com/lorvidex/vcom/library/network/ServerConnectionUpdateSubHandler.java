package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationCompatibilityRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationComponentDataRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationComponentInfoRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationInfoRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationInfoResponse;
import com.lorvidex.vcom.library.messaging.structures.responses.ApplicationCompatibilityResponse;
import com.lorvidex.vcom.library.messaging.structures.responses.ApplicationComponentDataResponse;
import com.lorvidex.vcom.library.messaging.structures.responses.ApplicationComponentInfoResponse;
import com.lorvidex.vcom.library.messaging.structures.responses.ApplicationId;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioDefines;
import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ServerConnectionUpdateSubHandler implements IConnection
{
	private static final int MAX_PATH = 260;


	public class UpdateInstallerArgs
	{
		public String downloadDirectory;
		public String[] cmdLineArgs;
		public LorlelioMessages.ExecuteStatus executeStatus;


		public UpdateInstallerArgs(String downloadDirectory, String[] cmdLineArgs, LorlelioMessages.ExecuteStatus executeStatus)
		{
			this.downloadDirectory = downloadDirectory;
			this.cmdLineArgs = cmdLineArgs;
			this.executeStatus = executeStatus;
		}
	}

	public class ApplicationComponentInfo
	{
		public String componentName;
		public long fileSize;
	}


	private Version version;
	private ServerConnectionHandler m_serverConnectionHandler;
	private long m_dwKeepAliveMessageTime;
	private boolean m_bUpdateSequenceComplete;
	private boolean m_bUpdateSuccessful;
	private boolean m_bCompatibleVersion;
	private boolean m_bPrompt;
	private int m_dwApplicationVersion;
	private short m_wNumComponents;
	private int m_dwApplicationSize;
	private int m_dwApplicationBlocksExpected;
	private int m_dwApplicationBlocksReceived;
	private long m_dwFileSizeExpected;
	private long m_dwFileSizeReceived;
	private short m_wActiveComponent;
	private short m_wBlockExpected;
	private String m_szDownloadDirectory;
	private String m_szComponentFilePath;
	private String m_szIntallerFilePath;
	private String m_szIntallerFilePathQuoted;
	private LorlelioMessages.ExecuteStatus m_ucExecuteStatus;
	private String[] cmdLineArgs;
	private String m_szActiveComponentFileName;
	private long m_dwActiveComponentFileSize;
	private boolean m_bCancelUpdatePending;
	private volatile boolean m_bApplicationInfoResponseReceivedOrNotRequired;
	private boolean m_bUpdateAvailable;
	private boolean m_bCompatibilityResponseReceived;
	private FileOutputStream fileOutputStream;


	ServerConnectionUpdateSubHandler(ServerConnectionHandler serverConnectionHandler, Version version, String[] cmdLineArgs)
	{
		this.m_serverConnectionHandler = serverConnectionHandler;
		this.version = version;
		this.cmdLineArgs = cmdLineArgs;

		m_bUpdateSequenceComplete = false;
		m_bUpdateSuccessful = false;
	}


	@Override
	public void attach()
	{
		m_bUpdateSequenceComplete = false;
		m_bUpdateSuccessful = false;
		m_bCancelUpdatePending = false;
		m_bApplicationInfoResponseReceivedOrNotRequired = false;
		m_bUpdateAvailable = false;
	}


	@Override
	public void processMessage(NetworkMessageID messageID, short messageDetail, byte[] messageData)
	{
		switch(messageID)
		{
			case APPLICATION_ID:
			{
				// Create a temp application identifier structure to pull out the data
				ApplicationId applicationId = new ApplicationId(messageData);

				Debug.outputDebugMessage(String.format("{-}: Received APPLICATION_ID (Identifier: %d, Version: %d)",
						applicationId.getApplicationIdentifer(),
						applicationId.getApplicationVersion()));

				break;
			}
			case APPLICATION_COMPATIBILITY_RESPONSE:
			{
				if (messageData.length != ApplicationCompatibilityResponse.LENGTH)
				{
					// Assume not compatible if message data is unexpected length
					m_bCompatibleVersion = false;
					Debug.outputDebugMessage("APPLICATION_COMPATIBILITY_RESPONSE message data length was not the same: " +
							"messageData.length = " + messageData.length + ", " +
							"ApplicationCompatibilityResponse.LENGTH = 12");
				}
				else
				{
					// Create a temp application compatibility response structure
					ApplicationCompatibilityResponse applicationCompatibilityResponse = new ApplicationCompatibilityResponse(messageData);

					Debug.outputDebugMessage(String.format("{-}: Received APPLICATION_COMPATIBILITY_RESPONSE (Compatible: %s, Update Available: %s)",
							applicationCompatibilityResponse.isCompatibleVersion(),
							applicationCompatibilityResponse.isUpdateAvailable()));

					m_bCompatibleVersion = applicationCompatibilityResponse.isCompatibleVersion();
					m_bUpdateAvailable = applicationCompatibilityResponse.isUpdateAvailable();
					m_bCompatibilityResponseReceived = true;
				}

				// Transition UPDATE state machine
				if (m_bUpdateAvailable)
				{
					m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST);
				}
				else
				{
					// No update available, proceed to the login sequence
					m_serverConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST);
					Debug.outputDebugMessage("Changed client state to LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST...");

					// Application Info Response not required
					m_bApplicationInfoResponseReceivedOrNotRequired = true;
				}

				break;
			}
			case APPLICATION_INFO_RESPONSE:
			{
				// Create a temp application information response structure to pull out the data
				ApplicationInfoResponse applicationInfoResponse = new ApplicationInfoResponse(messageData);

				Debug.outputDebugMessage(String.format("{-}: Received APPLICATION_INFO_RESPONSE (Version: 0x%08x, # of Components: %d)",
						applicationInfoResponse.applicationVersion,
						applicationInfoResponse.numComponents));

				// Accept information from the Application Information Response
				m_bPrompt = applicationInfoResponse.prompt;
				m_dwApplicationVersion = applicationInfoResponse.applicationVersion;
				m_wNumComponents = applicationInfoResponse.numComponents;
				m_dwApplicationSize = applicationInfoResponse.applicationSize;
				m_dwApplicationBlocksExpected = (m_dwApplicationSize / LorlelioDefines.COMPONENT_DATA_RESPONSE_SIZE) + 1;
				m_dwApplicationBlocksReceived = 0;

				// Application Info Response Received
				m_bApplicationInfoResponseReceivedOrNotRequired = true;

				// Start the keep alive message timer (2 seconds)
				m_dwKeepAliveMessageTime = System.currentTimeMillis() + 2000L;

				// Transition to state of waiting to get user confirmation
				m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_USER_CONFIRMATION);

				break;
			}
			case APPLICATION_COMPONENT_INFO_RESPONSE:
			{
				// Create a temp application component information response structure to pull out the data
				ApplicationComponentInfoResponse applicationComponentInfoResponse = new ApplicationComponentInfoResponse(messageData);

				Debug.outputDebugMessage(String.format("{-}: Received APPLICATION_COMPONENT_INFO_RESPONSE (Component: %d, File Name: %s, File Size: %d)",
						m_wActiveComponent, applicationComponentInfoResponse.getFileName(), applicationComponentInfoResponse.getFileSize()));

				// Build the path of the file that stores the component data
				m_szComponentFilePath = String.format("%s/%s", m_szDownloadDirectory, applicationComponentInfoResponse.getFileName());

				// Determine if we should execute this file and what method we should we use for execution
				if(!LorlelioMessages.ExecuteStatus.get(applicationComponentInfoResponse.getExecuteStatus()).equals(LorlelioMessages.ExecuteStatus.NO_EXECUTE))
				{
					m_szIntallerFilePath = m_szComponentFilePath;
					m_szIntallerFilePathQuoted = String.format("\"%s\"", m_szIntallerFilePath);
					m_ucExecuteStatus = LorlelioMessages.ExecuteStatus.get(applicationComponentInfoResponse.getExecuteStatus());
				}

				// Maintain this information for the duration of the opening of the component file
				m_dwFileSizeExpected = applicationComponentInfoResponse.getFileSize();
				m_wBlockExpected = 0;
				m_dwFileSizeReceived = 0;

				// Maintain this information for the duration of the opening of the component file
				m_szActiveComponentFileName = applicationComponentInfoResponse.getFileName();
				m_dwActiveComponentFileSize = applicationComponentInfoResponse.getFileSize();

				m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST);
				break;
			}
			case APPLICATION_COMPONENT_DATA_RESPONSE:
			{
				// Create a temp application component data response to pull out the data
				ApplicationComponentDataResponse applicationComponentDataResponse = new ApplicationComponentDataResponse(messageData);

				Debug.outputDebugMessage(String.format("{-}: Received APPLICATION_COMPONENT_DATA_RESPONSE (Block: %d, Block Size: %d)",
						applicationComponentDataResponse.getwBlock(), applicationComponentDataResponse.getwBlockSize()));

				// Are we still synchronizing the data blocks?
				if(applicationComponentDataResponse.getwBlock() != m_wBlockExpected)
				{
					Debug.outputDebugMessage(String.format("[%s] ERROR: Not the Block expected ... re-requesting last block",
							m_serverConnectionHandler.getConnectionId()));

					// The component starts again at block 0, so close the file opened for it
					if (m_wBlockExpected != 0)
					{
						closeComponentFile();
					}

					// Something is wrong, request the component information again
					m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST);
					break;
				}

				// Open the component file, if this is the first block received
				if (m_wBlockExpected == 0)
				{
					try
					{
						// Open the component file
						openComponentFile(m_szComponentFilePath);
					} catch (FileNotFoundException e)
					{
						// File Not Found exception, fail gracefully in this case
						m_bUpdateSequenceComplete = true;
						m_bUpdateSuccessful = false;

						setTerminationPending();
						break;
					}
				}
				else
				{
					// If a cancel is pending and this is the second or later block, safely close/exit
					if (m_bCancelUpdatePending)
					{
						m_bCancelUpdatePending = false;
						closeComponentFile();
						m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_CANCEL_UPDATE);
						break;
					}
				}

				// Write out the component data to the file
				if (!saveComponentData(applicationComponentDataResponse.getUcBlockData(), applicationComponentDataResponse.getwBlockSize()))
				{
					// A block that cannot be written fails the update, as a file that cannot be opened does
					closeComponentFile();
					m_bUpdateSequenceComplete = true;
					m_bUpdateSuccessful = false;

					setTerminationPending();
					break;
				}

				// Increment the number of bytes received
				m_dwFileSizeReceived += applicationComponentDataResponse.getwBlockSize();

				// Finished receiving this component data? (Full file size)
				if(m_dwFileSizeReceived >= m_dwFileSizeExpected)
				{
					// Close the component file
					closeComponentFile();

					// Move to the next component
					m_wActiveComponent++;

					// We have more components to receive from server ... otherwise we've downloaded the complete update
					if(m_wActiveComponent < m_wNumComponents)
					{
						// Get the next component
						m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST);
					}
					else
					{
						// All components have been retrieved from the server ... launch the update installer
						launchUpdateInstaller();

						m_bUpdateSequenceComplete = true;
						m_bUpdateSuccessful = true;

						setTerminationPending();
					}
				}
				else
				{
					// Get the next block for the active component
					m_wBlockExpected++;

					// We've received 1 block
					m_dwApplicationBlocksReceived ++;

					// Get the next block for the active component
					m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST);
				}

				break;
			}
		}
	}


	@Override
	public void processState()
	{
		// Process Update State
		switch(m_serverConnectionHandler.getClientState())
		{
			// Update Sequence
			// Determine if the client and server are operating at compatible application versions
			case UPDATE_STATE_READY_TO_SEND_APPLICATION_ID:
			{
				// Queue up the Application Compatibility Request message
				queueApplicationCompatibilityRequest();

				// Transition to state of waiting to receive the application compatibility response
				m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_COMPATIBILITY_RESPONSE);
				Debug.outputDebugMessage("Waiting to receive application compatibility response...");
				break;
			}
			// Request information pertaining to the complete "supported" application image:
			// Application Identifier, Application Version, and Number of Component Files
			case UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST:
			{
				// Queue up the Application Information Request message
				queueApplicationInfoRequest(version.getApplicationID().getValue());

				// Transition to state of waiting to receive the application information response header
				m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_INFO_RESPONSE);

				break;
			}
			case UPDATE_STATE_WAITING_TO_RECEIVE_USER_CONFIRMATION:
			{
				// Once the keep alive time has passed, request the application information again
				if (m_dwKeepAliveMessageTime < System.currentTimeMillis())
				{
					// Request information pertaining to the complete "supported" application image:
					m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST);
				}
				break;
			}
			case UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST:
			{
				// Component 0 indicates that this the start of the update
				if (m_wActiveComponent == 0)
				{
					// Create the temporary download directory
					m_szDownloadDirectory = String.format("%s/vcom/download/%s_Update_0x%08x", System.getProperty("java.io.tmpdir"), "VCP", m_dwApplicationVersion);

					// Create the directory
					File downloadDirectory = new File(m_szDownloadDirectory);

					// Remove the directory on exit and create it
					downloadDirectory.deleteOnExit();
					downloadDirectory.mkdirs();

					// Verify it was created, otherwise fail gracefully
					if (!downloadDirectory.exists())
					{
						Debug.outputDebugMessage("ERROR: Unable to create temporary download directory: " + m_szDownloadDirectory);

						// Transition to state where we wait for login
						m_bUpdateSequenceComplete = true;
						m_bUpdateSuccessful = false;
						m_serverConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST);

						break;
					}
				}

				// Queue up the Application Component Information Request message
				queueApplicationComponentInfoRequest(version.getApplicationID().getValue(), m_wActiveComponent);

				// Transition to state of waiting to receive the application component information response
				m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_INFO_RESPONSE);
				break;
			}
			case UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST:
			{
				// Queue up the Application Component Data Request message
				queueApplicationComponentDataRequest(version.getApplicationID().getValue(), m_wActiveComponent, m_wBlockExpected);

				// Transition to state of waiting to receive the application component data response
				m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_DATA_RESPONSE);
				break;
			}
			case UPDATE_STATE_CANCEL_UPDATE:
			{
				if (m_bCompatibleVersion)
				{
					// Compatible version, proceed to the login sequence
					m_serverConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST);
				}
				else
				{
					setTerminationPending();
				}
				break;
			}

		}
	}


	private void setTerminationPending()
	{
		m_serverConnectionHandler.setTerminationPending();
	}


	@Override
	public void processStateless()
	{
		// Do nothing
	}


	@Override
	public void detach()
	{
	}


	/**
	 * Queue up the Application Compatibility Request message.  With this message we will be able to determine if the client
	 * and server are operating at compatible application versions.
	 */
	private void queueApplicationCompatibilityRequest()
	{
		ApplicationCompatibilityRequest applicationCompatibilityRequest = new ApplicationCompatibilityRequest();

		applicationCompatibilityRequest.applicationIdentifer = version.getApplicationID().getValue();
		applicationCompatibilityRequest.applicationVersion = version.getVersion();

		// Convert the request into an array of data
		byte[] data = applicationCompatibilityRequest.toByteArray();

		// Make copy of data and queue for transmit
		m_serverConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.APPLICATION_COMPATIBILITY_REQUEST, (short)0, data);

		// Reset waiting to receive the application compatibility flag
		m_bCompatibilityResponseReceived = false;
		m_bApplicationInfoResponseReceivedOrNotRequired = false;
	}


	/**
	 * Queue up the Application Information Request message.  With this message we will be able to determine the complete
	 * "supported" application image, which includes the Application Identifier, Application Version,
	 * and the Number of Component Files.
	 *
	 * @param i_dwApplicationIdentifer	The application identifier.
	 */
	private void queueApplicationInfoRequest(int i_dwApplicationIdentifer)
	{
		ApplicationInfoRequest applicationInfoRequest = new ApplicationInfoRequest();

		applicationInfoRequest.applicationIdentifer = i_dwApplicationIdentifer;

		// Convert the request into an array of data
		byte[] data = applicationInfoRequest.toByteArray();

		// Make copy of data and queue for transmit
		m_serverConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.APPLICATION_INFO_REQUEST, (short)0, data);
	}


	/**
	 * Queue up the Application Component Information Request message.  With this message we will be able to determine
	 * the detailed information on the requested component file for the application image, such as the file name,
	 * file size, and whether this component should be executed.
	 *
	 * @param i_dwApplicationIdentifer	The application identifier.
	 * @param i_wActiveComponent	The current active component identifier.
	 */
	private void queueApplicationComponentInfoRequest(int i_dwApplicationIdentifer, short i_wActiveComponent)
	{
		ApplicationComponentInfoRequest applicationComponentInfoRequest = new ApplicationComponentInfoRequest();

		applicationComponentInfoRequest.applicationIdentifer = i_dwApplicationIdentifer;
		applicationComponentInfoRequest.component = i_wActiveComponent;

		// Convert the request into an array of data
		byte[] data = applicationComponentInfoRequest.toByteArray();

		// Make copy of data and queue for transmit
		m_serverConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.APPLICATION_COMPONENT_INFO_REQUEST, (short)0, data);
	}


	/**
	 * Queue up the Application Component Data Request message.  With this message we will be able to request the
	 * component file data based on the active component and block to be retrieved.
	 *
	 * @param i_dwApplicationIdentifer	The application identifier.
	 * @param i_wActiveComponent	The current active component identifier.
	 * @param i_wBlockExpected	The block that is still expected during the download session.
	 */
	private void queueApplicationComponentDataRequest(int i_dwApplicationIdentifer, short i_wActiveComponent, short i_wBlockExpected)
	{
		ApplicationComponentDataRequest applicationComponentDataRequest = new ApplicationComponentDataRequest();

		applicationComponentDataRequest.applicationIdentifer = i_dwApplicationIdentifer;
		applicationComponentDataRequest.component = i_wActiveComponent;
		applicationComponentDataRequest.block = i_wBlockExpected;

		// Convert the request into an array of data
		byte[] data = applicationComponentDataRequest.toByteArray();

		// Make copy of data and queue for transmit
		m_serverConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.APPLICATION_COMPONENT_DATA_REQUEST, (short)0, data);
	}


	/**
	 * @return If we should prompt the user during the update, otherwise automatically update.
	 */
	public boolean isUpdatePromptRequired()
	{
		return m_bPrompt;
	}


	/**
	 * Proceed with or cancel the update.
	 *
	 * @param bProceedWithUpdate	If we should proceed with the update sequence, otherwise return to the login sequence without updating.
	 */
	public void proceedWithUpdate(boolean bProceedWithUpdate)
	{
		// Proceed with the Update Sequence
		if (bProceedWithUpdate)
		{
			// Reset the Active Component
			m_wActiveComponent = 0;

			// Transition to UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST
			m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST);
		} else
		{
			// Transition to LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST
			m_serverConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST);
		}
	}


	/**
	 * Requests cancellation of the component download; it is handled when the next data block arrives.
	 */
	public void cancelUpdate()
	{
		// If a data block after the first one arrives while this is set, the download is safely closed/exited
		m_bCancelUpdatePending = true;
	}


	/**
	 * @return  If the client and server are operating at compatible application versions.
	 */
	public boolean isCompatible()
	{
		return m_bCompatibleVersion;
	}


	/**
	 * Blocks the calling thread till the application information response is received or not required,
	 * or the connection is lost.
	 *
	 * @return If an update is available.
	 */
	public boolean waitForUpdateAvailability()
	{
		boolean update = false;
		
		// Wait for the connection handler Thread to process messages from the server
		while (m_serverConnectionHandler.isConnectionActive())
		{
			try
			{
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			// Have we received the application information, or is it not required?
			if (m_bApplicationInfoResponseReceivedOrNotRequired)
			{
				break;
			}
		}

		// Lost connection
		if (!m_serverConnectionHandler.isConnectionActive())
		{
			// Reassume compatibility in order to proceed to login sequence
			m_bCompatibleVersion = true;
			update = false;
		}
		else
		{
			// Let caller know the result
			update = m_bUpdateAvailable;
		}
		
		return update;
	}


	/**
	 * @return  If the update sequence is complete.
	 */
	public boolean isUpdateSequenceComplete()
	{
		return m_bUpdateSequenceComplete;
	}


	/**
	 * @return  If the update sequence was successful.
	 */
	public boolean isUpdateSuccessful()
	{
		return m_bUpdateSuccessful;
	}


	/**
	 * Open a Component File for Updating
	 *
	 * @param szComponentFilePath	The path of the component file.
	 * @throws FileNotFoundException The file could not be opened based on the passed in file path.
	 */
	private void openComponentFile(String szComponentFilePath) throws FileNotFoundException
	{
		// The component file must reside within the download directory
		if (!isWithinDownloadDirectory(szComponentFilePath))
		{
			throw new FileNotFoundException(szComponentFilePath);
		}

		// Open the component file
		fileOutputStream = new FileOutputStream(szComponentFilePath);
	}


	/**
	 * @param szFilePath	The path of the file.
	 * @return If the file path resolves to a location inside the download directory.
	 */
	private boolean isWithinDownloadDirectory(String szFilePath)
	{
		try
		{
			String basePath = new File(m_szDownloadDirectory).getCanonicalPath();
			String filePath = new File(szFilePath).getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e)
		{
			return false;
		}
	}


	/**
	 * Close the Open Component File
	 */
	private void closeComponentFile()
	{
		// Close the component file
		try
		{
			fileOutputStream.close();
		} catch (IOException e)
		{
			Debug.outputDebugMessage(e.getMessage());
		}
	}


	/**
	 * Save the Component File Data
	 *
	 * @param ucBlockData	The array of block data.
	 * @param wBlockSize	The size of the block data.
	 * @return If the block data was written.
	 */
	private boolean saveComponentData(byte[] ucBlockData, int wBlockSize)
	{
		// Write out the component data to the file
		try
		{
			fileOutputStream.write(ucBlockData);
		} catch (IOException e)
		{
			Debug.outputDebugMessage(e.getMessage());
			return false;
		}
		return true;
	}


	/**
	 * Launch the Update Installer, which exists in the temporary download directory.
	 */
	private void launchUpdateInstaller()
	{
		// Notify that we should launch the update installer
		m_serverConnectionHandler.fireMessage(NetworkEventType.LAUNCH_UPDATE_INSTALLER, 
				new UpdateInstallerArgs(m_szDownloadDirectory, cmdLineArgs, m_ucExecuteStatus));
		
		// The lookup finds nothing when the application runs from a packaged archive
		java.net.URL applicationDirectory = ClassLoader.getSystemClassLoader().getResource(".");
		if (applicationDirectory != null)
		{
			applicationDirectory.getPath();
		}
	}


	/**
	 * @return	The Active Application Component Information.
	 */
	public ApplicationComponentInfo getActiveApplicationComponentInfo()
	{
		ApplicationComponentInfo applicationComponentInfo = new ApplicationComponentInfo();

		applicationComponentInfo.componentName = m_szActiveComponentFileName;
		applicationComponentInfo.fileSize = m_dwActiveComponentFileSize;

		return applicationComponentInfo;
	}


	/**
	 * @return The number of application image blocks expected.
	 */
	public int getApplicationBlocksExpected()
	{
		return m_dwApplicationBlocksExpected;
	}


	/**
	 * @return The number of application image blocks received.
	 */
	public int getApplicationBlocksReceived()
	{
		return m_dwApplicationBlocksReceived;
	}
}
