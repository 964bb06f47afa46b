/*
 * Serves requests against a store of folders and resources. requestToService unwraps a
 * ServiceRequest, and when its parameter is a Hashtable, handleHashtable chooses an operation by
 * the "function.name" string and calls one private method. Each operation reads the caller's
 * credentials from the ServiceRequest and its arguments from the Hashtable. It checks a permission
 * through NewCmapACLManager, usually on the resource's parent folder, then delegates to
 * PrivServer, WriteManager, ProjectManager or the ResourceLockManager and sends a change
 * notification. Locks, chunked writes and token reads span several requests, linked by the
 * LockToken, WriteToken or token id the client sends back. initService must run before any
 * request, because most operations use the handles it sets.
 */
package nlk.resio;

import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;
import edu.uwf.server.exception.ServiceXcp;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.PrincipalNotFoundXcp;
import nlk.acl.directory.SearchFilter;
import nlk.base.AccountManagerInfo;
import nlk.base.Authentication;
import nlk.base.ClientInfo;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;

/**
 * Instance state is limited to the two handles set by initService and two flags. All per-request
 * data travels in the ServiceRequest and its Hashtable.
 */
public class ResourceService extends Service
{  
    /**
     * Returns null: the service publishes no attribute table.
     */
    public Hashtable getAttributes() { return null; }

    /**
     * Does nothing; all dispatching in this class starts at requestToService.
     */
    public void handleRequest(CommHelper cHelper, boolean local)
    {
    }
    
    /**
     * Routes a request by the type of the parameter it carries. A ServiceRequestEvt goes to
     * handleServiceRequestEvt and a Hashtable goes to handleHashtable. Anything else yields an
     * InvalidParameterException naming its class, returned rather than thrown. A request that is
     * not a ServiceRequest leaves res at null, so the caller gets null back.
     */
    public Serializable requestToService(Serializable request, boolean local)
    {
	final String funcName = "RS::requestService: ";

	Serializable res = null;
	
	if ( request instanceof ServiceRequest )
	{
	    // Check what function is being called
	    ServiceRequest sr = (ServiceRequest)request;
	    // The service parameter, not the ServiceRequest itself, picks the route. The
	    // ServiceRequest still travels on to handleHashtable, because credentials, client.id and
	    // client.info are read from it.
	    Object srp = sr.getServiceParam();
	    if(srp instanceof ServiceRequestEvt)
	    {
		System.out.println(funcName +  "calling handleServiceRequest");
		res = handleServiceRequestEvt((ServiceRequestEvt)srp, local);
	    }
	    else if( srp instanceof Hashtable )
	    {
		res = handleHashtable(sr, (Hashtable)srp, local);
	    }
	    else
	    {
		System.out.println(funcName +  "returning InvalidParameterException (" + srp.getClass().getName() + ")"  );
		// The exception object is the result value, so callers must test the returned
		// Serializable's type to tell a failure from a success.
		res = new InvalidParameterException(srp.getClass().getName());
	    }
	}

	return res;
	}

	/**
	 * Normalises the argument table, then dispatches on its "function.name" entry through a chain
	 * of string comparisons. Void operations answer Boolean true, and an unknown name answers a
	 * ResioXcp with code 49. Any Throwable raised inside the try, including permission failures
	 * and unchecked exceptions, is returned as the result instead of propagating. The null checks
	 * before the try do throw to the caller.
	 */
	public Serializable handleHashtable( ServiceRequest aServiceRequest,
					     Hashtable aHashtable,
					     boolean local )
	{
		final String funcName = "RS::handleHashtable: ";
		
		if (aServiceRequest == null)
			throw new NullPointerException("serviceRequest");
			
		// The table is passed separately, yet the service parameter must still be present. A
		// missing one is logged with a stack trace before it is thrown.
		if (aServiceRequest.getServiceParam() == null) {
			NullPointerException npe = new NullPointerException(funcName + "Expected to find a serviceParam in the ServiceRequest object.");
			npe.printStackTrace();
			throw npe;
		}
		
		// Matching is case-sensitive for every branch except the two that use equalsIgnoreCase. So
		// "getfoldertoc" is unknown, while "pollformessages" matches POLL_FOR_MESSAGES.
		String function = (String)aHashtable.get("function.name");
				
		if (function == null)
			throw new NullPointerException("serviceFunction");
			
		System.out.println(funcName + "function == " + function);
		
		String logicalOperationInfoStr = (String) aHashtable.get("logical.operation.info");
		
		if( logicalOperationInfoStr != null ) {
		    // The client sends the logical operation info as a string. Here it is replaced in the
		    // same table by a parsed LogicalOperationInfo, so later handlers and notifications see
		    // the object, and the caller's table is changed in place.
		    aHashtable.put( "logical.operation.info", new LogicalOperationInfo(logicalOperationInfoStr) );
		}
		// each request knows what version its sender is
		aHashtable.put("developer.client.version", new Integer(aServiceRequest.getDeveloperClientVersion()));

		// Client info comes from the ServiceRequest, unlike the other entries, and is copied into
		// the table as a parsed ClientInfo, so handlers need only the table. The
		// developer.client.version entry stored just above is what getClientVersion reads back.
		// Its default of 0 therefore applies only to tables that did not pass through here.
		String clientInfoStr = (String) aServiceRequest.get( "client.info" );
		if( clientInfoStr != null ) {
		    aHashtable.put( "client.info", new ClientInfo(clientInfoStr) );
		}

		// Everything below runs inside one try. A ResioXcp thrown by a permission check or by
		// PrivServer becomes the return value, just as a successful result would.
		try {
		if (function.equals(GET_ROOT_RESOURCE_INFO))
		{
		return getRootResourceInfo( aServiceRequest, aHashtable);
		}
		else if (function.equals(REQUEST_PASSWORDS_VIA_EMAIL))
		{
		    return requestPasswordsViaEmail( aServiceRequest, aHashtable);
		}
		else if (function.equals(GET_ROOT_FOLDER_ID))
		{
			return  getRootFolderId( aServiceRequest, aHashtable);
		}
		else if (function.equals(GET_ROOT_FOLDER_TOC))
		{
			return getRootFolderTOC( aServiceRequest, aHashtable);
		}
		else if (function.equals(GET_FOLDER_TOC))
		{
			return getFolderTOC( aServiceRequest, aHashtable);
		}
		else if (function.equals(CREATE_FOLDER))
		{
			return createFolder( aServiceRequest, aHashtable);
		}
		else if (function.equals(RENAME_FOLDER))
		{
			renameFolder( aServiceRequest, aHashtable);
			// Void operations report success with Boolean true. A failure never reaches this line,
			// because it becomes the caught Throwable instead.
			return new Boolean(true);
		}
		else if (function.equals(DELETE_FOLDER))
		{
			deleteFolder( aServiceRequest, aHashtable);
			return new Boolean(true);
		}
		else if (function.equals(GET_PROJECT_ACL))
		{
			return getProjectACL( aServiceRequest, aHashtable);
		}
		else if (function.equals(SET_PROJECT_ACL_INFO))
		{
		    setProjectAclInfo( aServiceRequest, aHashtable);
		    return new Boolean(true);
		}
		else if (function.equals(GET_PROJECT_ACL_INFO))
		{
		    return getProjectAclInfo( aServiceRequest, aHashtable);
		}
		else if (function.equals(COPY_RESOURCE))
		{
			return copyResource( aServiceRequest, aHashtable);
		}
		else if (function.equals(MOVE_RESOURCE))
		{
			return moveResource( aServiceRequest, aHashtable);
		}
		else if (function.equals(DELETE_RESOURCE_FROM_FOLDER))
		{
			deleteResourceFromFolder( aServiceRequest, aHashtable);
			return new Boolean(true);
		}
		else if (function.equals(GET_RESOURCE_INFO))
		{
			return getResourceInfo( aServiceRequest, aHashtable);
		}
		else if (function.equals(SET_RESOURCE_INFO))
		{
			setResourceInfo( aServiceRequest, aHashtable);
			return new Boolean(true);
		}
		else if (function.equals(WRITE_RESOURCE_BYTES))
		{
			writeResourceBytes( aServiceRequest, aHashtable);
			return new Boolean(true);
		}
		else if (function.equals(READ_RESOURCE_BYTES))
		{
			return 	readResourceBytes( aServiceRequest, aHashtable);
		}
		else if (function.equals(RELEASE_RESOURCE_TOKEN))
		{
			releaseResourceToken( aServiceRequest, aHashtable);
			return new Boolean(true);
		}
		else if (function.equals(GET_RESOURCE_LENGTH))
		{
			// The primitive length is boxed into a Long so that it can be returned as a
			// Serializable.
			return new Long(getResourceLength( aServiceRequest, aHashtable));
		}
		else if (function.equals(GET_RESOURCE_INFO_PATH_TO_RESOURCE))
		{
			return getResourceInfoPathToResource( aServiceRequest, aHashtable);
		}
		//Chunk calls
		else if (function.equals(GET_RESOURCE_READER))
		{
		    return getResourceReader( aServiceRequest, aHashtable);
		}
		else if (function.equals(BEGIN_WRITING_RESOURCE))
		{
			return beginWritingResource(aServiceRequest, aHashtable);
		}
		else if (function.equals(BEGIN_REPLACING_RESOURCE))
		{
			return beginReplacingResource(aServiceRequest, aHashtable);
		}
		else if (function.equals(WRITE_PART))
		{
			writePart( aServiceRequest, aHashtable);
			return new Boolean(true);
		}
		else if (function.equals(DONE_WRITING_RESOURCE))
		{
			return doneWritingResource( aServiceRequest, aHashtable);
		}
		else if (function.equals(DONE_REPLACING_RESOURCE))
		{
			return doneReplacingResource( aServiceRequest, aHashtable);
		}
		else if (function.equals(GET_RESOURCE_PARTS))
		{
			return getResourceParts( aServiceRequest, aHashtable);
		}
		else if (function.equals(GET_DEFAULT_PROJECT_ACL_INFO))
		{
			return getDefaultProjectAclInfo( aServiceRequest, aHashtable);
		}
		else if (function.equals(GET_EFFECTIVE_PERMISSIONS))
		{
			return getEffectivePermissions( aServiceRequest, aHashtable);
		}
		else if (function.equals(GET_EFFECTIVE_PERMISSIONS_FOR_NEW_FOLDER))
		{
			return getEffectivePermissionsForNewFolder( aServiceRequest, aHashtable);
		}
		else if (function.equals(GET_PRINCIPAL))
		{
			// The cast is needed because java.security.Principal does not extend Serializable. A
			// concrete principal class that is not serializable fails here, and the catch returns
			// the ClassCastException.
			return (Serializable)getPrincipal( aServiceRequest, aHashtable);
		}
		else if (function.equals(AUTHENTICATE_USER))
		{
			return (Serializable)authenticateUser( aServiceRequest, aHashtable);
		}
		else if (function.equals(GET_PRINCIPALS))
		{
			return getPrincipals( aServiceRequest, aHashtable);
		}
		//Lock calls
		else if (function.equals(GET_RESOURCE_LOCK))
		{
		    return getResourceLock(aServiceRequest,  aHashtable);
		}
		else if (function.equals(CREATE_RESOURCE_AND_GET_LOCK))
		{
			return createResourceAndGetLock(aServiceRequest,  aHashtable);
		}
		else if (function.equals(RELEASE_RESOURCE_LOCK))
		{
			releaseResourceLock(  aServiceRequest,  aHashtable );
			return new Boolean(true);
		}
		else if (function.equalsIgnoreCase(TRANSFER_RESOURCE_LOCK))
		{
			// Matched with equalsIgnoreCase, as is POLL_FOR_MESSAGES below, so these two names are
			// accepted in any letter case.
			transferResourceLock(  aServiceRequest,  aHashtable);
			return new Boolean(true);
		}
		else if (function.equalsIgnoreCase(POLL_FOR_MESSAGES))
		{
			return pollForMessages( aServiceRequest,  aHashtable);
		}
		
		else
		{
		    System.out.println (funcName + ": function '" + function + "' not recognized.");

		    // The unknown function becomes a returned ResioXcp with code 49 and text of the form
		    // "Resource:<function>", for example "Resource:fooBar".
		    return new ResioXcp(49, getServiceName() + ":" + function);
		}

		} //end try
		catch (Throwable t)
		{
			// Returning the Throwable keeps the reply path uniform. A Boolean, a data object and
			// an exception all arrive as Serializable, and the caller tells them apart by type.
			return t;
		}


	}	//end handleHashtable
	
	
	/**
	 * Accepts no functions: every event is answered with a ServiceRequestRepEvt whose _exception
	 * is a ServiceXcp with code 1 and text "Resource:<function>". Only a failure while building
	 * that reply is returned as the raw Throwable.
	 */
	public Serializable handleServiceRequestEvt(ServiceRequestEvt srEvt, boolean local)  {
		final String funcName = "ResourceService::requestService: ";
		ServiceRequestRepEvt	rtnSvcReq = null;

		try {
			String function = srEvt.getServiceFunction();

			// No ServiceRequestEvt functions are handled by this service.
			System.out.println (funcName + ": function '" + function + "' not recognized.");
			rtnSvcReq = new ServiceRequestRepEvt();
			rtnSvcReq._exception = new ServiceXcp(1, getServiceName() + ":" + function);
			return rtnSvcReq;
		}
		catch (Throwable t)
		{
			return t;
		}
	}

	/**
	 * Returns SERVICE_NAME, "Resource", which also prefixes the text of the code 49 and code 1
	 * errors built above.
	 */
	public String getServiceName() { return SERVICE_NAME; }

    /**
     * Get the resource lock on the specified resource.
     * @return a LockToken for the lock on the resource.
     * @exception ResourceAlreadyLockedXcp is thrown if someone else has a lock on the resource.
     */
    private LockToken getResourceLock(ServiceRequest sr,  Hashtable hTable) throws ResioXcp{
		final String funcName = "ResourceService::getResourceLock: ";
		// Credentials come from the ServiceRequest. user.id and password form the first account
		// tried, accounts.list holds further accounts, and addToAccountsPasswordsList merges them
		// afresh for each check.
		ObjectId clientId = (ObjectId)sr.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)sr.get("accounts.list");
		String userId = (String)sr.get("user.id");
		String password = (String)sr.get("password");

		// server.id and resource.id form the lock key; createLock looks up any existing lock by
		// exactly this pair.
		ObjectId serverId = (ObjectId) hTable.get("server.id" );
		ObjectId resourceId = (ObjectId) hTable.get("resource.id");
		String cardId = (String) hTable.get("account");
		String cardPassword = (String) hTable.get("password");
		LockInfo lInfo = (LockInfo) hTable.get("lock.info");

		// Permissions are checked on the folder that contains the resource.
		ObjectId folderId = ProjectManager.getParentId(resourceId);
		LockToken lock = null;

		// When the request carries a client.id, it overwrites the client id in the client-sent
		// lock info. createLock reads the holder from lInfo, so this attributes the lock to the
		// requester.
		if (lInfo != null) {
			if (clientId != null) {
				lInfo.setClientId(clientId);
			}
		}

		// First attempt: add_modify_delete_resources on the parent folder yields an ordinary,
		// unrestricted lock.
		try
		{
			Principal pr = NewCmapACLManager.checkPermission
			(addToAccountsPasswordsList(userId, password, accountsList),
			"add_modify_delete_resources", folderId);
			System.out.println (funcName + "checkPermission for folderId " + folderId + " returned Principal " + pr);

			lock = createLock(serverId, resourceId, lInfo);
		}
		catch (ResioXcp rx)
		{
			//If they fail the first permissions check then they might be trying to
			//annotate (because they want to get an ANY_LOCK).
			if (rx.getCode() == 55 && "ANY_LOCK".equals(hTable.get("lock.type")) )
			{
				// Reached only for code 55 with lock.type "ANY_LOCK" in the table. A failure of
				// this annotate check propagates out of the catch as the method's exception.
				// Example: a user with only annotate rights asking for ANY_LOCK gets a restricted
				// lock, while the same user without that lock.type gets the original code 55
				// error.
				Principal pr = NewCmapACLManager.checkPermission
				(addToAccountsPasswordsList(userId, password, accountsList),
				"annotate", folderId);
				System.out.println (funcName + "checkPermission for folderId " + folderId + " returned Principal " + pr);

				//Get the lock, noting that the client only wants an ANY_LOCK.
				lock = createRestrictedLock(serverId, resourceId, lInfo);
			}
			else		//re-throw
			{
				// Any other ResioXcp leaves unchanged, including a code 55 without ANY_LOCK and
				// any error from createLock in the first attempt.
				throw rx;
			}
		}

		return lock;
	}

    /**
     * Creates a resource entry and locks it in one request. Write permission is checked on
     * folder.id before anything changes. The resource is then registered through addResourceInfo
     * and locked under the id carried in resInfo. Because the entry is added before the lock is
     * taken, a ResourceAlreadyLockedXcp from createLock arrives after the entry already exists.
     */
    private LockToken createResourceAndGetLock( ServiceRequest serviceRequest, Hashtable aHashtable )  throws ResioXcp {
	final String funcName = "ResourceService::createResourceAndGetLock: ";

	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
	java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
	String userId = (String)serviceRequest.get("user.id");
	String password = (String)serviceRequest.get("password");

	ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
	ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );
	ResourceInfo resInfo = (ResourceInfo)aHashtable.get("resource.info");
	LockInfo lInfo = (LockInfo) aHashtable.get("lock.info");

	Principal pr = NewCmapACLManager.checkPermission
	    (addToAccountsPasswordsList(userId, password, accountsList),
	     "add_modify_delete_resources", folderId);
	System.out.println (funcName + "checkPermission for folderId " + folderId + " returned Principal " + pr);
  
	// As in getResourceLock, the requester's client id replaces the one in the lock info before
	// createLock reads it.
	if (lInfo != null)
	{
	    if (clientId != null)
		lInfo.setClientId(clientId);
	}

	//Add the resource to the project.
	addResourceInfo(folderId, resInfo);

	// The lock key is the resource id taken from the supplied ResourceInfo, so the client must
	// fill that id in.
	return createLock(serverId, resInfo.getResourceId(), lInfo);
    }

    /**
     * Lists the root folder after a read check on the root folder's id. The id is fetched through
     * getRootFolderId, which makes no check of its own.
     */
    private Vector getRootFolderTOC(ServiceRequest serviceRequest,
				    Hashtable aHashtable) throws ResioXcp{

    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
	java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
	String userId = (String)serviceRequest.get("user.id");
	String password = (String)serviceRequest.get("password");

	ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
	String cardId = (String) aHashtable.get("account");
	String cardPassword = (String) aHashtable.get("password");


	ObjectId rootFolderId = getRootFolderId( serviceRequest, aHashtable);
	Principal pr = NewCmapACLManager.checkPermission
	    (addToAccountsPasswordsList(userId, password, accountsList),
	     "read", rootFolderId);

	return _privServer.getRootFolderTOC();
    }


    /**
     * Read permission is checked on the listed folder itself, not on its parent as in the
     * single-resource reads.
     */
    private Vector getFolderTOC(ServiceRequest serviceRequest,
				Hashtable aHashtable) throws ResioXcp{

    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
	java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
	String userId = (String)serviceRequest.get("user.id");
	String password = (String)serviceRequest.get("password");

	ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
	String cardId = (String) aHashtable.get("account");
	String cardPassword = (String) aHashtable.get("password");



	ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );

	Principal pr = NewCmapACLManager.checkPermission
	    (addToAccountsPasswordsList(userId, password, accountsList),
	     "read", folderId);

	return _privServer.getFolderTOC(folderId);
    }

    /**
     * Creates a subfolder under folder.id from the given info and optional ProjectAclInfo, after
     * an add_folder check on that parent. The added notification uses the id from the ResourceInfo
     * that PrivServer returns, not the one sent, and passes the whole request table along.
     */
    private ResourceInfo createFolder( ServiceRequest serviceRequest,
				       Hashtable aHashtable) throws ResioXcp{

		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		String cardId = (String) aHashtable.get("account");
		String cardPassword = (String) aHashtable.get("password");



		ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );

		ResourceInfo resourceInfo = (ResourceInfo) aHashtable.get("resource.info");

		ProjectAclInfo projectACL = (ProjectAclInfo) aHashtable.get("project.acl.info");

		Principal pr = NewCmapACLManager.checkPermission
			(addToAccountsPasswordsList(userId, password, accountsList),
			 "add_folder", folderId);


		ResourceInfo resInfo = _privServer.createFolder(folderId, resourceInfo, projectACL);
		_privServer.notifyServiceResourceAdded(folderId, resInfo.getResourceId(), aHashtable);

		return resInfo;
    }

    /**
     * Replaces the ACL info of folder.id; only a caller who passes checkAdministrator for that
     * folder gets past the check. The client version from the table is passed along, matching
     * getProjectAclInfo, which converts permission keys by version on the way out.
     */
    private void setProjectAclInfo(ServiceRequest serviceRequest,
				   Hashtable aHashtable)
	throws ResioXcp{

    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
	java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
	String userId = (String)serviceRequest.get("user.id");
	String password = (String)serviceRequest.get("password");

	ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
	String cardId = (String) aHashtable.get("account");
	String cardPassword = (String) aHashtable.get("password");

	ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );

	ProjectAclInfo projectAclInfo = (ProjectAclInfo) aHashtable.get("project.acl.info");

	Principal pr = NewCmapACLManager.checkAdministrator
	    (addToAccountsPasswordsList(userId, password, accountsList),
	     folderId);

	int clientVersion = getClientVersion(aHashtable);
	_privServer.setProjectAclInfo( folderId, projectAclInfo, clientVersion );

	return;
    }
	

	/**
	 Returns the project ACL of the folder, wrapped in a ServiceResponse
	 together with the administrator's principal.
	 */
	private ServiceResponse getProjectACL( ServiceRequest serviceRequest,  Hashtable aHashtable) throws ResioXcp{

    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
	java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
	String userId = (String)serviceRequest.get("user.id");
	String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		String cardId = (String) aHashtable.get("account");
		String cardPassword = (String) aHashtable.get("password");


		ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );

		Principal pr = NewCmapACLManager.checkAdministrator
			(addToAccountsPasswordsList(userId, password, accountsList),
				 folderId);

		ProjectACL aProjectACL;

		aProjectACL = _privServer.getProjectACL(folderId);

		// The principal from the administrator check is returned beside the ACL, so the reply also
		// names which account passed.
		ServiceResponse aServiceResponse= new ServiceResponse();
		aServiceResponse.setPrincipal(pr);
		aServiceResponse.setReturnValue(aProjectACL);

		return aServiceResponse;
    }

	/**
	 * Returns a cleansed copy of the folder's ACL info to an administrator of the folder. The
	 * version gate runs before any credentials are checked. Example: clientVersion 2 with LDAP as
	 * the only authentication mode throws code 58 with text "3" at once; version 3, or a server
	 * that allows other modes, goes on to checkAdministrator.
	 */
	private ProjectAclInfo getProjectAclInfo( ServiceRequest serviceRequest,  Hashtable aHashtable) throws ResioXcp{
            final String funcName = "RS::getProjectAclInfo: ";

	    ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
	java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
	String userId = (String)serviceRequest.get("user.id");
	String password = (String)serviceRequest.get("password");

	ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
	String cardId = (String) aHashtable.get("account");
	String cardPassword = (String) aHashtable.get("password");


	    ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );

	    int clientVersion = getClientVersion(aHashtable);

	    // clients older than version 3 are rejected when the server supports only LDAP authentication
	    if( ( clientVersion < 3 )
		&& ( Authentication.onlyModeSupported( Authentication.AUTHENTICATION_LDAP ))) {
		throw new ResioXcp(58, "3");
	    }
	   
	    Principal pr = NewCmapACLManager.checkAdministrator
		(addToAccountsPasswordsList(userId, password, accountsList), folderId);

	    ProjectAclInfo pInfo = _privServer.getProjectAclInfo( folderId );
	    // Work on a clone so the stored info keeps its keys and passwords.
	    // The permission keys are converted to ones the client's version understands.

	    ProjectAclInfo clone = (ProjectAclInfo)pInfo.clone();

	    clone.cleansePermissionsKeys( clientVersion );
	    clone.cleansePasswords();
	    
	    return clone;
    }

    /**
     * Opens a reader on one named part of a resource. The read check and the folder handed to
     * PrivServer both use the parent derived from resource.id.
     */
    private ResourceReader getResourceReader(ServiceRequest serviceRequest, Hashtable aHashtable) throws  ResioXcp
	{
	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		String cardId = (String) aHashtable.get("account");
		String cardPassword = (String) aHashtable.get("password");

		ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );
		ObjectId resourceId = (ObjectId) aHashtable.get("resource.id");
		String partName = (String) aHashtable.get("part.name");

		// Permissions are checked on the folder that contains the resource.
		ObjectId folderIdUsedForACL = ProjectManager.getParentId(resourceId);
		
		Principal pr = NewCmapACLManager.checkPermission
		    (addToAccountsPasswordsList(userId, password, accountsList),
		     "read", folderIdUsedForACL);

		return _privServer.getResourceReader(folderIdUsedForACL, resourceId, partName);
	}

    
    
	/**
	 * Changes a resource's stored info, then notifies with both the old and the new info. The
	 * permission depends on the old info's MIME major type. For "x-nlk-project", which
	 * deleteResourceFromFolder treats as a folder, it needs modify_delete_folder on the parent or,
	 * failing that, administrator rights on the resource itself. Anything else needs
	 * add_modify_delete_resources on the parent.
	 */
	private void setResourceInfo( ServiceRequest serviceRequest, Hashtable aHashtable) throws ResioXcp{
	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");
		
		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		String cardId = (String) aHashtable.get("account");
		String cardPassword = (String) aHashtable.get("password");
		ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );
		ObjectId resourceId = (ObjectId) aHashtable.get("resource.id");
		ResourceInfo ri = (ResourceInfo) aHashtable.get("resource.info");
		
		// The old info is fetched before any check, so that its type can pick the permission and
		// it can be sent as src.resource.info after the change.
		ResourceInfo oldRi = _privServer.getResourceInfo(folderId, resourceId);

		//parentId is the folderId; a lookup failure with code 39 ends the call without changes.
		ObjectId parentId = null;
		try {	parentId = ProjectManager.getParentId(resourceId);	}
		catch( ResioXcp nsreXcp )
		{	if( nsreXcp.getCode() == 39)	return;	throw nsreXcp; } 
		
		Principal pr = null;
		if( oldRi.getResourceMIMETypeRef().getMajorType().equals( "x-nlk-project" ) )
		{
		    // Any Throwable from this check is discarded, leaving pr null. A denial therefore
		    // falls through to the administrator check instead of ending the request.
		    try{
			pr = NewCmapACLManager.checkPermission
			    (addToAccountsPasswordsList(userId, password, accountsList),
			     "modify_delete_folder", parentId);
			System.out.println("RS::setResourceInfo: checkPermission (" + "MODIFY_DELETE_FOLDER_PERMISSION" + ") returned principal " + pr);
		    }
		    catch(Throwable t){}
		    
		    if( pr == null )
		    {
			// This check is on the resource id, the folder being changed, and its failure
			// propagates.
			pr = NewCmapACLManager.checkAdministrator
			    (addToAccountsPasswordsList(userId, password, accountsList), resourceId);
			System.out.println("RS::setResourceInfo: checkAdministrator (" + "MODIFY_DELETE_FOLDER_PERMISSION" + ") returned principal " + pr);
		    }
		}
		else
		{
		    pr = NewCmapACLManager.checkPermission
			(addToAccountsPasswordsList(userId, password, accountsList),
			 "add_modify_delete_resources", parentId);
		    System.out.println("RS::setResourceInfo: checkPermission (" + "MODIFY_DELETE_RESOURCES_PERMISSION" + ") returned principal " + pr);
		}

		// PrivServer receives folder.id from the table, while the checks above used the parent
		// derived from the resource id.
		_privServer.setResourceInfo(folderId, resourceId, ri);

		// The parent is looked up again after the change to name the notification's folder.
		ObjectId folderIdUsedForACL = ProjectManager.getParentId(resourceId);

		// These entries let notification handlers compare the info before and after the change.
		// They are added to the caller's table, which travels with the notification.
		aHashtable.put("src.resource.info", oldRi);
		aHashtable.put("dst.resource.info", ri);
		_privServer.notifyServiceResourceInfoChanged(folderIdUsedForACL, resourceId, aHashtable);

    }


    /**
     * Renames folder.id to folder.name. It first tries modify_delete_folder on the parent; if that
     * check throws or returns null, administrator rights on the folder itself decide, and that
     * check's failure ends the call. When the parent lookup fails with code 39, nothing changes,
     * yet handleHashtable still answers Boolean true.
     */
    public void renameFolder( ServiceRequest serviceRequest,
			      Hashtable aHashtable) throws ResioXcp{

	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
	java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
	String userId = (String)serviceRequest.get("user.id");
	String password = (String)serviceRequest.get("password");

	ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
	String cardId = (String) aHashtable.get("account");
	String cardPassword = (String) aHashtable.get("password");

	ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );
	String folderName = (String) aHashtable.get("folder.name");
	//parentId is the folderId; a lookup failure with code 39 ends the call without changes.
	ObjectId parentId = null;
	try { parentId = ProjectManager.getParentId(folderId); }
	catch( ResioXcp nsreXcp )
	{ if( nsreXcp.getCode() == 39)	return;	throw nsreXcp; } 

	Principal pr = null;
	try
	    {
		pr = NewCmapACLManager.checkPermission
		    (addToAccountsPasswordsList(userId, password, accountsList),
		     "modify_delete_folder", parentId);
	    }
	catch(Throwable t) {}
	if(pr == null)
	    {
	    pr = NewCmapACLManager.checkAdministrator
		(addToAccountsPasswordsList(userId, password, accountsList), folderId);
	    }

	_privServer.renameFolder(folderId, folderName);

	// The notification names the parent as the folder whose contents changed and the renamed
	// folder as the resource. The table with folder.name goes along.
	_privServer.notifyServiceResourceInfoChanged(ProjectManager.getParentId(folderId), folderId, aHashtable);

	return;
    }

	
	/**
	 * Deletes a resource from its parent, or a whole folder when its MIME major type is
	 * "x-nlk-project". The info is read first so its type can be tested. It is also stored under
	 * "resource.info.key", so notification handlers still have it after the entry is gone.
	 */
	private void deleteResourceFromFolder( ServiceRequest serviceRequest,Hashtable aHashtable) throws ResioXcp{
	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		String cardId = (String) aHashtable.get("account");
		String cardPassword = (String) aHashtable.get("password");


		ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );
		ObjectId resourceId = (ObjectId) aHashtable.get("resource.id");
		ResourceInfo resourceInfo = _privServer.getResourceInfo(folderId, resourceId);
			/*
			 * Permissions are checked on the parent of the
			 * resource that is being deleted.
			 */
			//parentId is the folderId; a lookup failure with code 39 ends the call without changes.
		ObjectId parentId = null;
		try { parentId = ProjectManager.getParentId(resourceId); }
		catch( ResioXcp nsreXcp )
		    { if( nsreXcp.getCode() == 39)	return;	throw nsreXcp; } 
	
		aHashtable.put("resource.info.key", resourceInfo);
		// Folders are handed to deleteFolder with the same table, which reads the same resource.id
		// and applies the folder permission rules. The deleted notification then carries true here
		// and false for plain resources.
		if(resourceInfo.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
		    {
		    deleteFolder(serviceRequest, aHashtable);
		    _privServer.notifyServiceResourceDeleted(parentId, resourceId, true, aHashtable);
		    }
		else
		    {
		    // Plain resources need add_modify_delete_resources on the parent, and the deletion
		    // runs only after this check returns.
		    Principal pr = NewCmapACLManager.checkPermission
			(addToAccountsPasswordsList(userId, password, accountsList),
			 "add_modify_delete_resources", parentId);

		    _privServer.deleteResourceFromFolder(parentId, resourceId);
		    _privServer.notifyServiceResourceDeleted(parentId, resourceId, false, aHashtable);
		    }
	}


        /**
         * Deletes the folder named by resource.id, not folder.id. It checks modify_delete_folder
         * on the parent and falls back to administrator rights on the folder itself. It sends no
         * notification of its own: deleteResourceFromFolder sends one after calling it, while a
         * direct DELETE_FOLDER request does not.
         */
        public void deleteFolder(ServiceRequest serviceRequest,Hashtable aHashtable) throws ResioXcp{
	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		String cardId = (String) aHashtable.get("account");
		String cardPassword = (String) aHashtable.get("password");
		ObjectId resourceId = (ObjectId) aHashtable.get("resource.id");

			/*
			 * Permissions are checked on the parent of the
			 * folder that is being deleted.
			 */
			//parentId is the folderId; a lookup failure with code 39 ends the call without changes.
		ObjectId parentId = null;
		try { parentId = ProjectManager.getParentId(resourceId); }
		catch( ResioXcp nsreXcp )
		    { if( nsreXcp.getCode() == 39)       return;  throw nsreXcp; }

		Principal pr = null;
	        try
		    {
		    pr = NewCmapACLManager.checkPermission
			(addToAccountsPasswordsList(userId, password, accountsList),
			 "modify_delete_folder", parentId);
		    }
		catch(Throwable t) {}
	
		// if they aren't 'modifydelete', maybe they're an 'administrator'
		    if( pr == null)
		     {
		     pr = NewCmapACLManager.checkAdministrator
			(addToAccountsPasswordsList(userId, password, accountsList), resourceId);
		     }
			    
		_privServer.deleteFolder(resourceId);
	}

	/**
	 * Finishes a write started by beginWritingResource and filled by writePart, using the
	 * WriteToken from the table. Permissions were checked when that token was issued.
	 */
	public ResourceInfo doneWritingResource( ServiceRequest serviceRequest,
	                                         Hashtable aHashtable )
	    throws ResioXcp {

		System.out.println("RS::doneWritingResource: ");

		boolean resourceFileExisted = false;  //true if the data file already existed (the write is a modification)

		// Get the resource Id by asking the WriteManager for the writeInfo pointed to by the writeToken.
	       	WriteToken wToken = (WriteToken) aHashtable.get( "write.token" );

	    	// Checked before WriteManager finishes, so it reflects the state before this write. An
	    	// existing data file yields a modified notification, and a new one an added
	    	// notification.
	    	if( resourceFileExists( wToken ) ) {
		    resourceFileExisted = true;
		}

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );

		// parts.to.delete may be absent; the Hashtable, or null, goes straight to WriteManager.
		ResourceInfo ri = WriteManager.doneWritingResource(wToken, (Hashtable)aHashtable.get( "parts.to.delete" ));

		//The folderId is the parent of the resourceId
		ObjectId resourceId = ri.getResourceId();
		ObjectId folderId = ProjectManager.getParentId(resourceId);

		if( resourceFileExisted )
		    _privServer.notifyServiceResourceModified(folderId, resourceId, aHashtable);
		else
		    _privServer.notifyServiceResourceAdded(folderId, resourceId, aHashtable);

		return ri;
	}

	/**
	 * Finishes a replacement started by beginReplacingResource. Unlike doneWritingResource, it
	 * always reports the change as a replacement.
	 */
	public ResourceInfo doneReplacingResource( ServiceRequest serviceRequest,
	                                           Hashtable aHashtable )
	    throws ResioXcp {
		System.out.println("RS::doneReplacingResource: ");

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );

		ResourceInfo ri = WriteManager.doneReplacingResource((WriteToken) aHashtable.get( "write.token" ), (Hashtable)aHashtable.get( "parts.to.delete" ));

		//The folderId is the parent of the resourceId
		ObjectId resourceId = ri.getResourceId();
		ObjectId folderId = ProjectManager.getParentId(resourceId);

		_privServer.notifyServiceResourceReplaced(folderId, resourceId, aHashtable);

		return ri;
	}

	/**
	 * Copies a resource into dst.folder.id. The caller needs read on the source's parent and
	 * add_modify_delete_resources on the destination, and either failing check stops the copy
	 * before anything changes. The "overwrite" entry must be present, because it is unboxed
	 * directly.
	 */
	private ResourceInfo copyResource(ServiceRequest serviceRequest, Hashtable aHashtable) throws ResioXcp{
		System.out.println("RS::copyResource: ");

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");


		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		String dstCardId = (String) aHashtable.get("dst.account");
		String dstCardPassword = (String) aHashtable.get("dst.password");

		String srcCardId = (String) aHashtable.get("src.account");
		String srcCardPassword = (String) aHashtable.get("src.password");
		ObjectId srcFolderId = (ObjectId) aHashtable.get("src.folder.id");
		ObjectId srcResourceId = (ObjectId) aHashtable.get("src.resource.id");
		ObjectId dstFolderId = (ObjectId) aHashtable.get("dst.folder.id");
		ResourceInfo dstResourceInfo = (ResourceInfo) aHashtable.get("dst.resource.info");
		boolean overwrite = ((Boolean)aHashtable.get( "overwrite" )).booleanValue();

		// Read permission is checked on the folder that contains the source resource.
		ObjectId srcResourceIdsParentFolderId = ProjectManager.getParentId(srcResourceId);

		Principal pr = NewCmapACLManager.checkPermission
			(addToAccountsPasswordsList(userId, password, accountsList),
			 "read", srcResourceIdsParentFolderId);

		pr = NewCmapACLManager.checkPermission
			(addToAccountsPasswordsList(userId, password, accountsList),
			 "add_modify_delete_resources", dstFolderId);


		// we need a copy of dstResourceInfo since we'll be changing things in it...
		try
		    {
		    // If cloning fails, the stack trace is printed and the caller's own object is used
		    // instead.
		    dstResourceInfo = (ResourceInfo) dstResourceInfo.clone();
		    } 
		catch(CloneNotSupportedException cnse) { cnse.printStackTrace(); }

		boolean wasReplaced = false;
		
		// If the conflicting destination resource already has a data file,
		// the copy is reported as a replace.
		ObjectId dstResourceId = _privServer.findConflictingResourceId( dstFolderId, dstResourceInfo );

		// Example: a conflicting entry whose data file exists sets wasReplaced and leads to a
		// replaced notification. No conflict, or a conflicting entry without a data file, leads to
		// an added notification.
		if( ( dstResourceId != null ) && ProjectManager.resourceFileExists( dstResourceId )) {
		    wasReplaced = true;
		}

		// The final true selects copying, while moveResource passes false. The conflicting id and
		// the overwrite flag are handed over as well.
		ResourceInfo ri = _privServer.copyOrMoveResource( srcResourceId, dstFolderId, dstResourceInfo, dstResourceId, overwrite, true);

		ObjectId resourceId = ri.getResourceId();
		// The notification folder is the parent of the returned resource, looked up after the
		// copy.
		ObjectId folderId = ProjectManager.getParentId(resourceId);

		if( wasReplaced )
		    _privServer.notifyServiceResourceReplaced(folderId, resourceId, aHashtable);
		else
		    _privServer.notifyServiceResourceAdded(folderId, resourceId, aHashtable);

		return ri;
	}


    /**
     * Moves a resource into dst.folder.id. Three checks run before any change: read on the
     * source's parent, add_modify_delete_resources on the same parent, and
     * add_modify_delete_resources on the destination. The "overwrite" entry must be present,
     * because it is unboxed directly.
     */
    private ResourceInfo moveResource( ServiceRequest serviceRequest, Hashtable aHashtable ) throws ResioXcp {
		System.out.println("RS::moveResource: ");

		boolean wasReplaced = false;
		
	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		String dstCardId = (String) aHashtable.get("dst.account");
		String dstCardPassword = (String) aHashtable.get("dst.password");

		String srcCardId = (String) aHashtable.get("src.account");
		String srcCardPassword = (String) aHashtable.get("src.password");
		ObjectId srcFolderId = (ObjectId) aHashtable.get("src.folder.id");
		ObjectId srcResourceId = (ObjectId) aHashtable.get("src.resource.id");
		ObjectId dstFolderId = (ObjectId) aHashtable.get("dst.folder.id");
		boolean overwrite = ((Boolean)aHashtable.get( "overwrite" )).booleanValue();

		// Permissions are checked on the folder that contains the source resource.
		ObjectId srcResourceIdsParentFolderId = ProjectManager.getParentId(srcResourceId);

		Principal pr = NewCmapACLManager.checkPermission
		    (addToAccountsPasswordsList(userId, password, accountsList),
		     "read", srcResourceIdsParentFolderId);

		// validate the permission we need so we can delete the source
		pr = NewCmapACLManager.checkPermission
		    (addToAccountsPasswordsList(userId, password, accountsList),
		     "add_modify_delete_resources", srcResourceIdsParentFolderId);

		pr = NewCmapACLManager.checkPermission
		    (addToAccountsPasswordsList(userId, password, accountsList),
		     "add_modify_delete_resources", dstFolderId);

		ResourceInfo resourceInfo = null;
		// The source info is cloned before PrivServer gets it. If cloning fails, the stored object
		// is fetched again and used as is.
		try {
		    resourceInfo = (ResourceInfo) _privServer.getResourceInfo( null,srcResourceId )
						      .clone();
		    }
		catch(CloneNotSupportedException cnse) {cnse.printStackTrace();
						      resourceInfo = _privServer.getResourceInfo( null, srcResourceId );
		    }

		// If the conflicting destination resource already has a data file,
		// the move is reported as a replace.
		ObjectId dstResourceId = _privServer.findConflictingResourceId( dstFolderId, resourceInfo );

		if( ( dstResourceId != null ) && ProjectManager.resourceFileExists( dstResourceId )) {
		    wasReplaced = true;
		}

		// The source's parent is read before the move, because afterwards the resource sits in
		// dst.folder.id. It feeds the deleted or moved notification below.
		ObjectId srcResourceIdFolderId = ProjectManager.getParentIdNoXcp( srcResourceId );

		resourceInfo = _privServer.copyOrMoveResource(srcResourceId, dstFolderId, resourceInfo, dstResourceId, overwrite, false);

		// A replace is followed by two notifications: replaced on the destination entry, then a
		// deletion of the source. Before the deletion, logical.operation.info is overwritten with
		// a "move" whose reference points at the destination resource, replacing any value parsed
		// by handleHashtable.
		if( wasReplaced ) {
	            _privServer.notifyServiceResourceReplaced( dstFolderId, dstResourceId, aHashtable );

	            ResourceReference src = new ResourceReference( _privServer.getServerId(), dstFolderId, dstResourceId );
	            aHashtable.put( "logical.operation.info", new LogicalOperationInfo( "move", "local", null, src ) );

		    _privServer.notifyServiceResourceDeleted( srcResourceIdFolderId, srcResourceId, aHashtable );
		}
		else {
			// Without a replace, a single moved notification carries both the old and the new
			// folder.
			_privServer.notifyServiceResourceMoved( srcResourceIdFolderId, dstFolderId, srcResourceId, aHashtable );
		}

		return resourceInfo;
	}


	/**
	 * A resource without a parent is the root, and its info comes from getRootResourceInfo with no
	 * read check. For any other resource, read permission on the parent decides, and that parent
	 * is the folder given to PrivServer.
	 */
	private ResourceInfo getResourceInfo( ServiceRequest serviceRequest,
	                                      Hashtable aHashtable) throws ResioXcp{
	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		String cardId = (String) aHashtable.get("account");
		String cardPassword = (String) aHashtable.get("password");

		ObjectId resourceId = (ObjectId) aHashtable.get("resource.id");

		// Permissions are checked on the folder that contains the resource.
		ObjectId folderIdUsedForACL = ProjectManager.getParentId(resourceId);

		if( folderIdUsedForACL == null )	return getRootResourceInfo(serviceRequest, aHashtable);

		Principal pr = NewCmapACLManager.checkPermission
		    (addToAccountsPasswordsList(userId, password, accountsList),
		     "read", folderIdUsedForACL);
		System.out.println("ResourceService::getResourceInfo: checkPermission for folderId " + folderIdUsedForACL + " returned Principal " + pr);

		return _privServer.getResourceInfo(folderIdUsedForACL, resourceId);
	}


	/**
	 * Starts a chunked write into folder.id and returns the WriteToken that writePart and
	 * doneWritingResource take. save.principal.part chooses the permission: absent or true needs
	 * add_modify_delete_resources, false needs only annotate. Example: an annotator sending false
	 * passes, while the same user sending nothing is checked for full write rights.
	 */
	public WriteToken beginWritingResource( ServiceRequest serviceRequest,
	                                        Hashtable aHashtable )
	    throws ResioXcp {
		final String funcName = "ResourceService::begingWritingResource: ";

		System.out.println(funcName);
		boolean savePrincipalPart = true;

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");


		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );

		ResourceInfo resourceInfo = (ResourceInfo) aHashtable.get("resource.info");
		Boolean b = (Boolean)aHashtable.get("save.principal.part");
		String cardId = (String) aHashtable.get("account");
		String cardPassword = (String) aHashtable.get("password");

		if (b != null)
		    savePrincipalPart = b.booleanValue();
		System.out.println(funcName + "savePrincipalPart == " + savePrincipalPart);

		if (savePrincipalPart)
		{
			Principal pr = NewCmapACLManager.checkPermission
				(addToAccountsPasswordsList(userId, password, accountsList),
				 "add_modify_delete_resources", folderId);
			System.out.println(funcName + "They have WRITE perms, so we will proceed to save.");
		}
		else
		{
			Principal pr = NewCmapACLManager.checkPermission
				(addToAccountsPasswordsList(userId, password, accountsList),
				 "annotate", folderId);
			System.out.println(funcName + "They have ANNOTATE perms, so we will proceed to save.");
		}

		// Only the folder and the info go to WriteManager; which permission passed is not recorded
		// in the token.
		return  WriteManager.beginWritingResource(folderId, resourceInfo);
	}

	/**
	 * Applies the same permission rule as beginWritingResource, checked on folder.id. The token
	 * comes from WriteManager.beginReplacingResource with the resource info and preserved.id;
	 * folder.id itself is not passed on.
	 */
	public WriteToken beginReplacingResource( ServiceRequest serviceRequest, Hashtable aHashtable )
	    throws ResioXcp {
		final String funcName = "ResourceService::begingReplacingResource: ";

		boolean savePrincipalPart = true;

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");


		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );

		Boolean b = (Boolean)aHashtable.get("save.principal.part");
		ResourceInfo resourceInfo = (ResourceInfo) aHashtable.get("resource.info");
		ObjectId preservedId = (ObjectId) aHashtable.get("preserved.id");
		String cardId = (String) aHashtable.get("account");
		String cardPassword = (String) aHashtable.get("password");

		if (b != null)
		    savePrincipalPart = b.booleanValue();
		System.out.println(funcName + "savePrincipalPart == " + savePrincipalPart);

		if (savePrincipalPart)
		{
			Principal pr = NewCmapACLManager.checkPermission
				(addToAccountsPasswordsList(userId, password, accountsList),
				 "add_modify_delete_resources", folderId);
			System.out.println(funcName + "They have WRITE perms, so we will proceed to save.");
		}
		else
		{
			Principal pr = NewCmapACLManager.checkPermission
				(addToAccountsPasswordsList(userId, password, accountsList),
				 "annotate", folderId);
			System.out.println(funcName + "They have ANNOTATE perms, so we will proceed to save.");
		}

		return WriteManager.beginReplacingResource(resourceInfo, preservedId);
	}


	/**
	 * Releases the lock named by the LockToken that getResourceLock or createResourceAndGetLock
	 * returned. PrivServer receives only the token.
	 */
	private void releaseResourceLock( ServiceRequest serviceRequest,
	                                  Hashtable aHashtable )
	    throws ResioXcp {
		final String funcName = "ResourceService::releaseResourceLock: ";

		LockToken lockToken = (LockToken)aHashtable.get("lock.token");
		System.out.println(funcName + "lockToken == " + lockToken);
		_privServer.unlockResource(lockToken);

		return;
	}

	/**
	 * Moves the lock named by lock.token to new.client.id through PrivServer. It is dispatched
	 * case-insensitively.
	 */
	private void transferResourceLock( ServiceRequest serviceRequest,
	                                   Hashtable aHashtable )
	    throws ResioXcp {
		final String funcName = "ResourceService::transferResourceLock: ";

		LockToken lockToken = (LockToken)aHashtable.get("lock.token");

		ObjectId newClientId = (ObjectId) aHashtable.get("new.client.id");
		_privServer.transferResourceLock( lockToken, newClientId );

		return;
	}

	//Updates the client's poll time and returns its pending messages.
	private Vector pollForMessages( ServiceRequest serviceRequest, Hashtable aHashtable ) throws ResioXcp {
		final String funcName = "ResourceService::pollForMessages: ";
	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");

		// The poll time is kept by the same lock manager whose timedOut check, in createLock,
		// decides whether another client may take over this client's locks. The pending messages
		// are then read for the same client id.
		_resourceLockManager.updatePollTime(clientId);

		return _privServer.getMessages(clientId);
	}


	private ResioXcp convertToResio (Throwable t){
		return ResioXcp.convertToResio(t);
	}

	/**
	 * Returns the lock on serverId and resourceId for the client named in lInfo, with three
	 * outcomes. An existing lock whose holder has not timed out raises ResourceAlreadyLockedXcp
	 * carrying the holder's LockInfo. An existing lock whose holder has timed out is transferred,
	 * and the same token is returned. With no lock, a new one is created. Example: client B asks
	 * while A holds the lock; if A is still live, B gets the exception naming A, otherwise the
	 * token passes to B.
	 */
	private LockToken createLock(ObjectId serverId, ObjectId resourceId, LockInfo lInfo) throws ResourceAlreadyLockedXcp{

		final String funcName = "ResourceService::createLock: ";
		System.out.println(funcName);

		// lInfo must not be null, because the requester's id comes from it; both callers first set
		// it from client.id.
		ObjectId clientId = lInfo.getClientId();

		LockToken lt = _resourceLockManager.getLock(serverId, resourceId);
		if (lt != null)
		{
			System.out.println(funcName + "An EditLock already exists on resourceId " + resourceId);
			ObjectId oldClientId = lt.getLockInfo().getClientId();
//We will check for the previous client to time out with each get resource lock
//call.
			if (!_resourceLockManager.timedOut(oldClientId))
			{
				System.out.println(funcName + "And the old client " + oldClientId + " has not expired (so he retains the EditLock).");
				System.out.println(funcName + "Throwing a ResourceAlreadyLockedXcp back to newClientId " + clientId);
// the exception carries the string resourceid
// and the LockInfo object of the current edit lock holder
				throw new ResourceAlreadyLockedXcp(resourceId.toString(), lt.getLockInfo());
			}
			else
			{
				System.out.println(funcName + "But the old client " + oldClientId + " has expired.");
				//Transfer the lock to the newer client.
				System.out.println(funcName + "Transferring the EditLock from old clientId " + oldClientId  + " to newClientId " + clientId);
				// The token object stays the same and only its holder changes, so the method
				// returns lt itself.
				_resourceLockManager.transferLock(lt, clientId);
			}
		}
		else
		{
			System.out.println(funcName + "No EditLock exists for resourceId " + resourceId + " so we'll create one.");
			try {lt = _resourceLockManager.createLock(serverId, resourceId,lInfo);}
			//We thought it didn't exist, but someone must have beat us to creating the lock.
			//So we will throw a ResourceAlreadyLockedXcp.
			catch (DuplicateElementXcp dEx) {
				System.out.println(funcName + "UNEXPECTED ERROR: We thought we could create the EditLock for resourceId " + resourceId);
				// The exception carries the LockInfo of whichever lock is now stored, fetched
				// again after the failed create.
				LockToken currentLt = _resourceLockManager.getLock(serverId, resourceId);
				throw new ResourceAlreadyLockedXcp(resourceId.toString(), currentLt.getLockInfo());
			}
		}
		System.out.println(funcName + "Setting the access time for newClientId '" +clientId + "'");
		return lt;
	}


	/**
	 * Creates or takes over a lock as createLock does, then marks the token restricted.
	 * getResourceLock uses it for ANY_LOCK requests that pass only the annotate check. An
	 * exception from createLock leaves no token to mark.
	 */
	private LockToken createRestrictedLock(ObjectId serverId, ObjectId resourceId, LockInfo lInfo) throws ResourceAlreadyLockedXcp{
		LockToken lt = createLock(serverId, resourceId, lInfo);
		lt.setRestricted();
		return lt;
	}

	/**
	 * Registers resourceInfo in folderId and refreshes the id-to-name-and-folder entry. Deleting
	 * before adding means the entry afterwards holds this call's name and folder whether or not
	 * one existed for the id.
	 */
	private void addResourceInfo (ObjectId folderId, ResourceInfo resourceInfo)
	    throws ResioXcp {
		if (folderId == null)
			throw new NullPointerException("folderId");

		if (resourceInfo == null)
			throw new NullPointerException("resourceInfo");

		ProjectManager.addResourceInfoToFolder(folderId, resourceInfo);

		//Replace the resource entry
		ProjectManager.deleteResourceEntry(resourceInfo.getResourceId());
		ProjectManager.addResourceEntry(resourceInfo.getResourceId(), resourceInfo.getResourceName(), folderId);

	}

	public void restartService() {}


	/**
	 * Returns the root resource's info from PrivServer. No ACL check is made here, and
	 * getResourceInfo relies on this for parentless resources.
	 */
	private ResourceInfo getRootResourceInfo( ServiceRequest serviceRequest,
	                                          Hashtable aHashtable)
	    throws ResioXcp{

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		getRootFolderId( serviceRequest, aHashtable);
		return _privServer.getRootResourceInfo();
	}

	/**
	 * Parses the client's account manager string into an AccountManagerInfo and passes it with
	 * folder.id to PasswordRequestor. No credentials are read from the request. The debug lines
	 * print only when _debug is true.
	 */
	private Hashtable requestPasswordsViaEmail(ServiceRequest serviceRequest, Hashtable aHashtable) throws ResioXcp {
	    final String funcName = "ResourceService::requestPasswordsViaEmail (1): ";
	    debugPrintln( funcName );

	    ObjectId folderId = (ObjectId) aHashtable.get("folder.id");
	    String acctMgrInfoStr = (String) aHashtable.get("account.manager.info.string");
	    debugPrintln( funcName + "acctMgrInfoStr sent by client is " + acctMgrInfoStr );
	    return PasswordRequestor.requestPasswordsViaEmail( folderId, new AccountManagerInfo( acctMgrInfoStr ) );
	}

    /**
     * Returns the root folder id from PrivServer without any permission check. getRootFolderTOC
     * and getRootResourceInfo call it internally.
     */
    private ObjectId getRootFolderId( ServiceRequest serviceRequest,
				      Hashtable aHashtable )
	throws ResioXcp{

    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
	java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
	String userId = (String)serviceRequest.get("user.id");
	String password = (String)serviceRequest.get("password");

	ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
	String cardId = (String) aHashtable.get("account");
	String cardPassword = (String) aHashtable.get("password");
	return _privServer.getRootFolderId();
    }

    /* Returns the path of resource infos from the folder to the specified resource */
	private Vector getResourceInfoPathToResource( ServiceRequest serviceRequest,
		Hashtable aHashtable) throws ResioXcp{

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		String cardId = (String) aHashtable.get("account");
		String cardPassword = (String) aHashtable.get("password");

		ObjectId folderId  = (ObjectId) aHashtable.get( "folder.id" );
		ObjectId resourceId = (ObjectId) aHashtable.get("resource.id");

		// The checks run after the path is fetched and before it is returned, on every element but
		// the last. Example: a path [root, A, r] checks read on root and A but not on r. A path of
		// one element or none returns without any check.
		Vector res = _privServer.getResourceInfoPathToResource( folderId, resourceId);
		// Each info in the path is read from the folder before it.
		for (int i = 0; i < res.size() - 1; i++)
			NewCmapACLManager.checkPermission
			    (addToAccountsPasswordsList(userId, password, accountsList),
			     "read", ((ResourceInfo)res.elementAt(i)).getResourceId());
		return res;
	}

    /* Writes bytes through the resource token; getting the resource locks right is up to the caller. */
	private void writeResourceBytes( ServiceRequest serviceRequest,
		Hashtable aHashtable )
	    throws ResioXcp {

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		ObjectId tokenId = (ObjectId) aHashtable.get("token.id");
		byte[] b = (byte[]) aHashtable.get("bytes");
		// offset and len must be present, because both are unboxed directly.
		int o = ((Integer) aHashtable.get("offset")).intValue();
		int l = ((Integer) aHashtable.get("len")).intValue();

		_privServer.writeResourceBytes(tokenId, b, o, l);

		return;
	}

        /**
         * Reads bytes through the resource token. Without a length value the rest of the
         * resource is read.
         */
	private byte[] readResourceBytes( ServiceRequest serviceRequest,
	                                  Hashtable aHashtable )
	    throws ResioXcp {

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		ObjectId tokenId = (ObjectId) aHashtable.get("token.id");
		byte[] b = null;
		Integer lengthKey = (Integer) aHashtable.get("len");

		// The token is looked up only to decide the notification. A null token skips the
		// notification, but the read below still runs with the id.
		ResourceToken token = _privServer.getResourceToken( tokenId );
		if( token != null ) {
		    // reads of the main part of a resource are reported as a read of the resource
		    if((token.getPartName() == null) || token.getPartName().equals("cmap")
		       || (token.getPartName().length() == 0 ) ) {
			// The main part is a null, empty or "cmap" part name; for example, a token for part
			// "thumb" sends no notification. The notification comes before the read, so it is sent
			// even if the read then fails.
			_privServer.notifyServiceResourceRead( token.getFolderId(), token.getResourceId(), aHashtable );
		    }

		}

		// len is optional here, unlike in writeResourceBytes.
		if( lengthKey != null )
		{
		    b = _privServer.readResourceBytes(tokenId, lengthKey.intValue());
		}

		else //get the rest of the resource
		{
			b = _privServer.readResourceBytes(tokenId);
		}

		return b;
	}

	private void releaseResourceToken( ServiceRequest serviceRequest,
	                                   Hashtable aHashtable )
	    throws ResioXcp {

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		ObjectId tokenId = (ObjectId) aHashtable.get("token.id");
		// Ends the use of this token id. Reads, writes and length requests all address PrivServer
		// through such ids.
		_privServer.releaseResourceToken(tokenId);

		return;

	}


	private long getResourceLength( ServiceRequest serviceRequest,
	                                Hashtable aHashtable )
	    throws ResioXcp {

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		ObjectId tokenId = (ObjectId) aHashtable.get("token.id");
		// The length is taken through the token, not the resource id, and handleHashtable boxes it
		// into a Long.
		long l = _privServer.getResourceLength(tokenId);

		return l;
		}

    public void writePart( ServiceRequest serviceRequest,
                           Hashtable aHashtable )
	throws ResioXcp
    {
	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
	java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
	String userId = (String)serviceRequest.get("user.id");
	String password = (String)serviceRequest.get("password");
	
	ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
	WriteToken wt = (WriteToken) aHashtable.get( "write.token" );
	String partName = (String) aHashtable.get( "part.name" );
	String mime = (String) aHashtable.get( "mime.typeStr" );
	Object obj = aHashtable.get( "data" );
	// Hands one named part, its MIME type string and its data object to WriteManager under the
	// token from beginWritingResource or beginReplacingResource. Checks and notifications belong
	// to the begin and done calls.
	WriteManager.writePart( wt, partName, mime, obj );

	return;
    }

    public Hashtable getResourceParts( ServiceRequest serviceRequest,
                                       Hashtable aHashtable )
	throws ResioXcp {

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );

		ObjectId resourceId = (ObjectId) aHashtable.get( "resource.id" );

		// Returns PrivServer's Hashtable of parts for resource.id directly.
		return _privServer.getResourceParts(resourceId);
	}

    /**
     * Requires read on folder.id, and passwords are cleansed from the returned info before it goes
     * back. Unlike getProjectAclInfo, no version gate or key conversion is applied.
     */
    public ProjectAclInfo getDefaultProjectAclInfo( ServiceRequest serviceRequest,
                                                    Hashtable aHashtable )
	throws ResioXcp {

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );

		ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );

		Principal pr = NewCmapACLManager.checkPermission
			(addToAccountsPasswordsList(userId, password, accountsList),
				 "read", folderId);

		ProjectAclInfo pInfo = _privServer.getDefaultProjectAclInfo(folderId);
		pInfo.cleansePasswords();
		return pInfo;
	}

	/**
	 * Computes the effective permissions for folder.id under a proposed ProjectAclInfo, for
	 * administrators of that folder. The same version gate as getProjectAclInfo runs first. The
	 * returned object's _projectAclInfo then has its keys converted for the client version and its
	 * passwords removed.
	 */
	public EffectivePermissions getEffectivePermissions( ServiceRequest serviceRequest,
							     Hashtable aHashtable )
	    throws ResioXcp {

	    ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
	    java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
	    String userId = (String)serviceRequest.get("user.id");
	    String password = (String)serviceRequest.get("password");
	    
	    ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );

	    ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );

	    int clientVersion = getClientVersion(aHashtable);

	    if( ( clientVersion < 3 )
		&& ( Authentication.onlyModeSupported( Authentication.AUTHENTICATION_LDAP ) ) ) {
		throw new ResioXcp(58, "3");
	    }

	    ProjectAclInfo projectAclInfo = (ProjectAclInfo) aHashtable.get("project.acl.info");

	    Principal pr = NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(userId, password, accountsList), folderId);

	    EffectivePermissions ep = _privServer.getEffectivePermissions( folderId, projectAclInfo );

	    ep._projectAclInfo.cleansePermissionsKeys( clientVersion );
	    ep._projectAclInfo.cleansePasswords();
	    return ep;
	}

    public EffectivePermissions getEffectivePermissionsForNewFolder( ServiceRequest serviceRequest,
								     Hashtable aHashtable )
	throws ResioXcp {

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );

		//the permissions are those of the folder that will contain the new folder.
		ObjectId folderId = (ObjectId) aHashtable.get( "folder.id" );
		ProjectAclInfo projectAclInfo = (ProjectAclInfo) aHashtable.get("project.acl.info");

		// This is the same add_folder check on the same folder that createFolder makes, so a
		// caller allowed to see these permissions is also allowed to create the folder.
		Principal pr = NewCmapACLManager.checkPermission
			(addToAccountsPasswordsList(userId, password, accountsList),
				 "add_folder", folderId);

		return _privServer.getEffectivePermissionsForNewFolder( folderId, projectAclInfo );
	}

    /**
     * Looks up the principal for user.friendly.name, trying each account in turn. The list starts
     * with the request's own user.id and password, added even when they are null, followed by
     * accounts.list. AccessDeniedXcp moves on to the next account. DirectoryXcp or
     * PrincipalNotFoundXcp stops at once with code 56, and running out of accounts throws code 55.
     */
    public Principal getPrincipal( ServiceRequest serviceRequest,
                                   Hashtable aHashtable )
	throws ResioXcp {

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );

		String userFriendlyName = (String)aHashtable.get("user.friendly.name");
		// Try the request's own account first, then the other accounts.
		java.util.Vector allAccountsList = new java.util.Vector();
		java.util.Vector v = new java.util.Vector();
		v.addElement(userId);
		v.addElement(password);
		allAccountsList.addElement(v);
		if (accountsList != null)
			allAccountsList.addAll(accountsList);

		Principal pr = null;
		AccessDeniedXcp adXcp = null;
		DirectoryXcp dXcp = null;
		PrincipalNotFoundXcp pnfXcp = null;
		// Example: with its own account (u, p) and accounts.list [(a, b)], a denial for u tries a.
		// A success for a returns at once, and a denial for a as well ends in code 55.
		Enumeration accountsEnum = allAccountsList.elements();
		while (accountsEnum.hasMoreElements())
		{
			v = (java.util.Vector)accountsEnum.nextElement();
			String uid = (String)v.elementAt(0);
			String pwd = (String)v.elementAt(1);

			try
			{
				pr = Authentication.getPrincipal(userFriendlyName, uid, pwd);
				return pr;
			}
			catch (AccessDeniedXcp ax)
			{
				//This is OK.
			}
			catch (DirectoryXcp dx)
			{
				dXcp = dx;
				throw new ResioXcp(56, dXcp);
			}
			catch (PrincipalNotFoundXcp pnfx)
			{
				pnfXcp = pnfx;
				throw new ResioXcp(56, pnfXcp);
			}
		}

		throw new ResioXcp(55, new AccessDeniedXcp());
	}

    /**
     * Authenticates with account and password from the argument table, not user.id from the
     * request, followed by accounts.list; the first success wins. A denial on the last entry
     * throws code 57 carrying that AccessDeniedXcp, while a DirectoryXcp throws code 56 at once.
     * The list always holds the given account, so the loop always either returns or throws.
     */
    public Principal authenticateUser( ServiceRequest serviceRequest,
                                       Hashtable aHashtable )
	throws ResioXcp {

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)aHashtable.get("account");
		String password = (String)aHashtable.get("password");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );

		// Try the given account first, then the request's other accounts.
		java.util.Vector allAccountsList = new java.util.Vector();
		java.util.Vector v = new java.util.Vector();
		v.addElement(userId);
		v.addElement(password);
		allAccountsList.addElement(v);
		if (accountsList != null)
			allAccountsList.addAll(accountsList);

		Principal pr = null;
		AccessDeniedXcp adXcp = null;
		DirectoryXcp dXcp = null;
		Iterator iter = allAccountsList.iterator();
		while (iter.hasNext())
		{
			v = (java.util.Vector)iter.next();
			String uid = (String)v.elementAt(0);
			String pwd = (String)v.elementAt(1);

			adXcp = null;
			try
			{
				//The user had to auth.
				pr = Authentication.authenticateUser(uid, pwd);
				return pr;
			}
			catch (AccessDeniedXcp ax)
			{
				adXcp = ax;
				if (!iter.hasNext())
				{
					throw new ResioXcp(57, adXcp);
				}
			}
			catch (DirectoryXcp dx)
			{
				dXcp = dx;
				throw new ResioXcp(56, dXcp);
			}
		}

		//Should never get here.
		return null;
	}

    /**
     * Runs a directory search with search.filter under the first account that is not denied. The
     * Enumeration is copied into a Vector so the result is Serializable. Account order, code 56
     * for a DirectoryXcp and the final code 55 match getPrincipal.
     */
    public java.util.Vector getPrincipals( ServiceRequest serviceRequest,
                                           Hashtable aHashtable )
	throws ResioXcp {

	    	ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		java.util.Vector accountsList = (java.util.Vector)serviceRequest.get("accounts.list");
		String userId = (String)serviceRequest.get("user.id");
		String password = (String)serviceRequest.get("password");
		SearchFilter sFilter = (SearchFilter)aHashtable.get("search.filter");

		ObjectId serverId = (ObjectId) aHashtable.get( "server.id" );
		java.util.Vector allAccountsList = new java.util.Vector();

		java.util.Vector v = new java.util.Vector();
		v.addElement(userId);
		v.addElement(password);
		allAccountsList.addElement(v);
		if (accountsList != null)
			allAccountsList.addAll(accountsList);

		AccessDeniedXcp adXcp = null;
		DirectoryXcp dXcp = null;
		PrincipalNotFoundXcp pnfXcp = null;
		Enumeration accountsEnum = allAccountsList.elements();
		while (accountsEnum.hasMoreElements())
		{
			v = (java.util.Vector)accountsEnum.nextElement();
			String uid = (String)v.elementAt(0);
			String pwd = (String)v.elementAt(1);

			try
			{
				//The user had to auth.
				Enumeration prEnum = Authentication.getPrincipals(sFilter, uid, pwd);
				Vector v1 = new Vector();
				while (prEnum.hasMoreElements())
					v1.addElement(prEnum.nextElement());
				return v1;
			}
			catch (AccessDeniedXcp ax)
			{
				adXcp = ax;
			}
			catch (DirectoryXcp dx)
			{
				dXcp = dx;
				throw new ResioXcp(56, dXcp);
			}
		}

		throw new ResioXcp(55, new AccessDeniedXcp());
	}

	/**
	 * Evaluated once per instance, at construction, from PrivServer's application settings. It is
	 * true only when those settings exist and contain a client.id entry.
	 */
	private boolean _clientIdKeyExists = PrivServer.getAppSettings() != null
		&& PrivServer.getAppSettings().get("client.id") != null;

	/**
	 * Key and values for an operation type stored in a request table. getOperationType falls back
	 * to OPERATION_TYPE_UNKNOWN when the key is absent.
	 */
	public static final String OPERATION_TYPE_KEY = "operation.type";
	public static final String OPERATION_TYPE_COPY = "operation.copy";
	public static final String OPERATION_TYPE_MOVE = "operation.move";
	public static final String OPERATION_TYPE_UNKNOWN = "operation.unknown";
	public static final String OPERATION_TYPE_INPLACE = "operation.inplace";


	public static final String SERVICE_NAME = "Resource";

	/**
	 * Function names compared against function.name in handleHashtable. Values must match what the
	 * client sends exactly, apart from the two compared case-insensitively.
	 */
	public static final String CREATE_RESOURCE_AND_GET_LOCK = "CreateResourceAndGetLock";
	public static final String GET_EDIT_LOCK = "GetEditLock";
	public static final String GET_RESOURCE_LOCK = "GetResourceLock";
	public static final String RELEASE_RESOURCE_LOCK = "ReleaseResourceLock";

	public static final String GET_RESOURCE_READER = "GetResourceReader";
	public static final String POLL_FOR_MESSAGES = "PollForMessages";
	public static final String TRANSFER_RESOURCE_LOCK = "TransferResourceLock";
	public static final String REMOVE_RESOURCE = "RemoveResource";
	public static final String BEGIN_WRITING_RESOURCE = "BeginWritingResource";
	public static final String WRITE_RESOURCE_PART = "WriteResourcePart";
	public static final String END_WRITING_RESOURCE = "EndWritingResource";

	public static final String GET_ROOT_RESOURCE_INFO = "getRootResourceInfo";
	public static final String GET_ROOT_FOLDER_ID = "getRootFolderId";
	public static final String GET_ROOT_FOLDER_TOC = "getRootFolderTOC";
	public static final String GET_FOLDER_TOC  = "getFolderTOC";
	public static final String CREATE_FOLDER  = "createFolder";
	public static final String RENAME_FOLDER  = "renameFolder";
	public static final String DELETE_FOLDER  = "deleteFolder";
	public static final String GET_PROJECT_ACL = "getProjectACL";
	public static final String SET_PROJECT_ACL = "setProjectACL";
	public static final String SET_PROJECT_ACL_INFO = "setProjectAclInfo";
	public static final String GET_PROJECT_ACL_INFO = "getProjectAclInfo";
	public static final String COPY_RESOURCE = "copyResource";
	public static final String MOVE_RESOURCE = "moveResource";
	public static final String DELETE_RESOURCE_FROM_FOLDER = "deleteResourceFromFolder";
	public static final String GET_RESOURCE_INFO = "getResourceInfo";
	public static final String SET_RESOURCE_INFO = "setResourceInfo";
	public static final String WRITE_RESOURCE_BYTES = "writeResourceBytes";
	public static final String READ_RESOURCE_BYTES = "readResourceBytes";
	public static final String RELEASE_RESOURCE_TOKEN = "releaseResourceToken";
	public static final String GET_RESOURCE_LENGTH = "getResourceLength";
	public static final String GET_RESOURCE_INFO_PATH_TO_RESOURCE = "getResourceInfoPathToResource";



	public static final String BEGIN_REPLACING_RESOURCE = "beginReplacingResource";
	public static final String DONE_WRITING_RESOURCE = "doneWritingResource";
	public static final String DONE_REPLACING_RESOURCE = "doneReplacingResource";
	public static final String WRITE_PART = "writePart";
	public static final String GET_RESOURCE_PARTS = "getResourceParts";
	public static final String GET_DEFAULT_PROJECT_ACL_INFO = "getDefaultProjectAclInfo";

	public static final String GET_EFFECTIVE_PERMISSIONS = "getEffectivePermissions";
	public static final String GET_EFFECTIVE_PERMISSIONS_FOR_NEW_FOLDER = "getEffectivePermissionsForNewFolder";
	public static final String GET_PRINCIPAL = "getPrincipal";
	public static final String GET_PRINCIPALS = "getPrincipals";
	public static final String AUTHENTICATE_USER = "authenticateUser";
    /**
     * Unlike its neighbours, this value is dot-separated, and the client must send exactly this
     * string.
     */
    public static final String REQUEST_PASSWORDS_VIA_EMAIL = "request.passwords.via.email";


	/**
	 * Both handles are null until initService runs. Most operations dereference one of them, so
	 * initService must come before any request.
	 */
	protected PrivServer _privServer;
	protected ResourceLockManager _resourceLockManager;

	/**
	 * Gates debugPrintln; with the default false, only the direct System.out calls print.
	 */
	private boolean _debug = false;

	/**
	 * Fetches the shared PrivServer and its lock manager, and always reports success.
	 */
	public boolean initService()
	{
		_privServer = PrivServer.getPrivServer();
		_resourceLockManager = _privServer.getResourceLockManager();
		return true;
	}

	/**
	 * Always false, so the service never agrees to be stopped.
	 */
	public boolean okToStopService()
	{
		return false;
	}


	public String getServiceType()
	{
		return "cmapV3";
	}

	private void debugPrintln( String msg )
	{
		if( _debug )
			System.out.println( msg );
	}

	/**
	 * Maps a WriteToken to its WriteInfo through WriteManager's shared _writeInfos table. A token
	 * with no entry gives false; otherwise the answer is whether that resource's data file exists.
	 */
	private boolean resourceFileExists( WriteToken wToken ) {

	    WriteInfo wi =  (WriteInfo) WriteManager._writeInfos.get( wToken );

	    if( wi == null )
		return false;

	    ObjectId resourceId = wi.getResourceId();
	    return ProjectManager.resourceFileExists( resourceId );
	}

	/**
	 * Example: a table without operation.type yields "operation.unknown".
	 */
	public String getOperationType( Hashtable aHashtable )
	{
		String opType = (String)aHashtable.get( OPERATION_TYPE_KEY );
		if( opType == null )
			opType = OPERATION_TYPE_UNKNOWN;

		return opType;
	}

	/**
	 * Example: an entry holding Integer 4 yields 4. No entry yields 0, which the version gates
	 * treat as older than 3.
	 */
	public int getClientVersion( Hashtable aHashtable )
	{
	    Integer i = (Integer) aHashtable.get( "developer.client.version" );
	    int clientVersion = 0; // when the request carried no version
		if( i != null )
		    clientVersion = i.intValue();
		
		return clientVersion;
	}

    /**
     * Returns a new list with the account name and password in front of the given list,
     * or the given list itself when the name or password is missing.
     */
	private java.util.Vector addToAccountsPasswordsList(String accountName, String accountPassword, java.util.Vector accountsPasswordsList)
	{
		if (accountName == null || accountPassword == null)
			return accountsPasswordsList;

		if (accountsPasswordsList == null)
			accountsPasswordsList = new java.util.Vector();

		// Example: ("u", "p", [[a, b]]) returns a new [[u, p], [a, b]] and leaves the given list
		// unchanged. A null list becomes [[u, p]]. A null name or password returns the given list
		// itself, even when that is null.
		java.util.Vector newAccountsPasswordsList = new java.util.Vector();

		java.util.Vector v = new java.util.Vector();
		v.addElement(accountName);
		v.addElement(accountPassword);
		//Put the single entry at the top of the list.
		newAccountsPasswordsList.addElement(v);

		//Then add the rest of the regular list.
		newAccountsPasswordsList.addAll(accountsPasswordsList);

		return newAccountsPasswordsList;
	}
}
