/*
 * Runs the indexing service. It takes admin requests, service request events, or hashtables keyed
 * by "function.name", and sends each to a handler that resets, verifies, dumps or reports on the
 * local index, manages the notification rule set, or answers queries through CMQuery. initService
 * must run first, because it sets _privServer, _resTable, the IndexChangedListener _icl and
 * _ruleSet, which most handlers dereference without checking. On a remote server, indexerFinished
 * then starts an IndexServerFeed, which handleShowIS, handleResetIS, handleSendIndex and
 * setIndexChanged consult through _isf. Raw socket connections skip this dispatch, and each one is
 * answered on its own ThreadedQuery thread.
 */
package nlk.indexer;

import edu.uwf.exception.GenericXcp;
import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;

import java.io.File;
import java.io.Serializable;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import nlk.IndexServer.ISRHClient;
import nlk.IndexServer.IndexServerFeed;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.exception.CMapServerXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ResourceEntry;
import nlk.resio.ResourceTable;
import nlk.resio.ServiceRequest;
import nlk.serverManager.ServerListManager;
import nlk.util.UserInfo;

import org.apache.lucene.index.Term;

import us.ihmc.admintool.common.AdminServiceRequest;
import us.ihmc.admintool.util.AdminUtil;

/**
 * Each construction overwrites the static _instance and _pool, so static callers always see the
 * most recently built service and its pool.
 */
public class IndexChangeService extends Service
{
	// the name of the "gui" file for this service
    public static final String SERVICE_GUI_JAR_FILE = "icsgui.jar";

	/**
	 * Minutes between feed sends, read from the sendtoindexserver.timeout setting in
	 * indexerFinished. It is 10 when the setting is absent or not an integer, and it stays 0 until
	 * that branch runs.
	 */
	private int _timeout;
	/**
	 * Raw value of the sendtoindexserver setting, used only for printing in handleShowStats and
	 * for the feed decision in indexerFinished. It stays null on local servers.
	 */
	private String _send;
	/**
	 * Set by handleResetIndex and cleared only by indexerFinished, so reset requests that arrive
	 * in between are ignored.
	 */
	private boolean _resettingIndexInProgress = false;
	/**
	 * Path of the serialized rule file chosen in initService. On remote servers the file name is
	 * prefixed with the server id, so each server keeps its own file.
	 */
	private String _rulefile = "";
	/**
	 * Listener created in initService. Verification, reindexing and table checks all report adds
	 * and deletes through it.
	 */
	private IndexChangedListener _icl;
	protected boolean _changedOnDisk = false;
	/**
	 * The private server instance, stored by initService. handleAddRule and handleRemoveRule read
	 * the server id from it.
	 */
	protected PrivServer _privServer;
  /**
   * Static, so isIndexingFinished can be asked without an instance. It is set true by
   * indexerFinished, and nothing here resets it.
   */
  private static boolean _reindexingFinished = false;
	private int _numChanges = 0;
	private boolean _isRemote;
	/**
	 * Stays null unless indexerFinished started a feed. The feed handlers check it and do nothing
	 * or only log while it is null.
	 */
	private IndexServerFeed _isf = null;
	/**
	 * Last constructed service, returned by getIndexChangeService.
	 */
	private static IndexChangeService _instance = null;
    /**
     * Thread pool built by the constructor. Here it is used only to print its statistics.
     */
    protected static ThreadPool _pool = null;
	private Vector _pendingJobs = new Vector();
	/**
	 * Resources that handleVerifyIndex found missing from the index. The verification thread
	 * rebuilds this list on each run.
	 */
	private Vector _notInIndex = new Vector();

	// used for verifying the index
	private int _totalResources = 0;
	/**
	 * Incremented once per socket connection and handed to ThreadedQuery as that thread's number.
	 */
	private int spawnCount = 0;//used for threadcount.

	/**
     *  This is the name of the service known to the service manager.
     */
    public static final String SERVICE_NAME = "IndexChangeService";

    /**
     * Function names that handleHashtable matches exactly, case-sensitively, against the request's
     * "function.name".
     */
    public static final String ICS_RESET = "resetIndex";
    public static final String ICS_VERIFY = "verifyIndex";
    public static final String ICS_DUMPTABLE = "dumpTable";
    public static final String ICS_DUMPINDEX = "dumpIndex";
    public static final String ICS_STATS = "showStats";
    public static final String ICS_SEND = "sendIndex";
    public static final String ICS_SHOWIS = "showIS";
    public static final String ICS_RESETIS = "resetIS";
    public static final String ICS_QUERY = "query";
	
	/**
	 * Stays null until initService runs. handleClearRules, handleShowRules and handleCondition
	 * dereference it without a check.
	 */
	private RuleSet _ruleSet = null;
    /**
     * Rule function names, dispatched by handleHashtable like the ICS_ names.
     */
    public static final String NS_ADDRULE = "addrule";
    public static final String NS_REMOVERULE = "removerule";
    public static final String NS_SHOWRULES = "showrules";
    public static final String NS_CLEARRULES = "clearrules";
    public static final String NS_GETNOTIFICATIONS = "getnotifications";
    public static final String NS_HANDLECONDITION = "handlecondition";
	
	private boolean _notificationsEnabled;

    private ResourceTable _resTable = null;

    /**
     * Both periods are passed unchanged to ServerListManager when initService registers the
     * "indexer" listener.
     */
    public static final int SERVER_LOCATION_PERIOD = 300000;
    public static final int SERVER_STATUS_PERIOD = 240000;

	/**
	 * Serves a raw socket connection. A null helper throws at once. Otherwise it disables Nagle
	 * batching and sets a 120000 ms read timeout, so idle clients are dropped. It then passes the
	 * socket to a new ThreadedQuery thread, so the caller returns immediately.
	 */
	public void handleRequest(CommHelper helper, boolean local) {
		System.out.println("IndexServerService::handleRequest local is " +
				local);
		if (helper == null) {
			throw new NullPointerException("commHelper");
		}

		// Both options share one try block, so if setTcpNoDelay throws, the timeout is never set.
		// The failure is only logged, and the query thread still starts.
		try {
			helper.getSocket().setTcpNoDelay(true);
			// Set a timeout threshold so that we don't keep
			// connections open forever
			helper.getSocket().setSoTimeout(120000);
		}
		catch (SocketException se) {
			System.out.println(
				"IndexServerService :: Exception while setting socket's TCP No Delay property.");
			se.printStackTrace();
		}
		
        ThreadedQuery tq = new ThreadedQuery(helper.getSocket(), spawnCount++);
        tq.start();
	}

	/**
     *  Provide the attributes for the service.
     *
     *  @return Hashtable that is currently null.
     */
    public Hashtable getAttributes()
    {
        return null;
    }

	/**
     *  Provide the service type for the service.
     *
     */
    public String getServiceType() {
        return null;
    }

    /**
     * Builds a pool of two to five threads named IndexChange and registers this object as the
     * shared instance before initService is called.
     */
    public IndexChangeService() {
		super();

		System.out.println("IndexChangeService Constructor");
		_instance = this;

    Properties props = new Properties();
    props.setProperty("maxThreads", "5");
    props.setProperty("minThreads", "2");
    props.setProperty("name", "IndexChange");

    _pool = new ThreadPoolImpl(props);
	}
	
	/**
	 * Returns null until a service has been constructed.
	 */
	public static IndexChangeService getIndexChangeService() {
		return _instance;
	}

  /**
     * Dispatches a request by the function named in its "function.name" entry.
     *
     * @param  request  The request parameters
     * @param  local  Whether the request is local
     * @return Serializable  The result of the function, or the exception raised.
     */
    public Serializable handleHashtable( Hashtable request, boolean local ) {
		String DBG = "IndexChangeService::handleHashtable: ";

		// A missing function name throws instead of returning an error object. requestToService
		// catches the throw and turns it into a null result.
		String function = (String)request.get("function.name");

		if (function == null) {
			throw new NullPointerException("serviceFunction");
		}

		System.out.println( DBG + ": function == " + function);

		// A ResioXcp raised by any handler is returned as the result instead of thrown. Other
		// runtime exceptions pass up to the caller.
		try
      {
        if (function.equals( ICS_RESET )) {
			return handleResetIndex();
        } else if (function.equals( ICS_VERIFY )) {
			return handleVerifyIndex();
        } else if (function.equals( ICS_DUMPTABLE )) {
			return handleDumpTable();
        } else if (function.equals( ICS_DUMPINDEX )) {
			return handleDumpIndex();
        } else if (function.equals( ICS_STATS )) {
			return handleShowStats();
        } else if (function.equals( ICS_SEND )) {
			// When "isdate" is absent, the date is null and handleSendIndex does nothing but
			// report done.
			return handleSendIndex((Date)request.get("isdate"));
        } else if (function.equals( ICS_SHOWIS )) {
			return handleShowIS();
        } else if (function.equals( ICS_RESETIS )) {
			return handleResetIS();
        } else if (function.equals( ICS_QUERY )) {
			return query(request);
        } else if (function.equals (NS_ADDRULE)) {
			return handleAddRule((Rule)request.get("rule"));
        } else if (function.equals (NS_REMOVERULE)) {
			return handleRemoveRule((Rule)request.get("rule"));
        } else if (function.equals (NS_HANDLECONDITION)) {
			return handleRemoteConditions((String)request.get("condition"),
			(ObjectId)request.get("rid"),
			(ObjectId)request.get("pid"), (RuleJustification)request.get("rj"));
        } else if (function.equals (NS_GETNOTIFICATIONS)) {
			return handleGetNotifications((UserInfo)request.get("userinfo"));
        } else if (function.equals (NS_SHOWRULES)) {
			return handleShowRules();
        } else if (function.equals (NS_CLEARRULES)) {
			return handleClearRules();
        } else {
          System.out.println(
			"In IndexChangeService:: " + DBG + ": function '" + 
			function + "' not recognized.");
		     	// Unknown names are answered with a ResioXcp value carrying the service and
		     	// function names; nothing is thrown.
		     	return new ResioXcp( 49, getServiceName() + 
			":" + function);
        }

      }
      catch (ResioXcp res)
      {
        return res;
      }
    }

	/**
	 * Searches the local index with the request's query string, restricted to the given account
	 * list. A failed search returns null, not an exception.
	 */
	private Vector query(Hashtable request) throws ResioXcp {
		String query = (String)request.get("query");
		Vector accounts = (Vector)request.get("accountlist");
        Vector serverList = (Vector)request.get("serverlist");


		System.out.println("IndexServerService::Performing query ....");

        return doQuery(query, accounts);      
	}

	/**
	 * Requires initService to have created the rule set. It always answers true.
	 */
	private Boolean handleClearRules() {
		_ruleSet.clearRules();
		return new Boolean(true);
	}
	
	private Boolean handleShowRules() {
		_ruleSet.showRules();
return new Boolean(true);
	}
	
	/**
     * Handle request of service from another server.
     *
     * @param  request  The service request event
     * @param  local  Whether the request is local
     * @return Serializable  The reply event.
     */
    public Serializable handleServiceRequestEvt( ServiceRequestEvt request,  boolean local ) {
      String DBG = "IndexChangeService::requestService: ";
      String function = request.getServiceFunction();


	  // Only an IndexServiceReqEvt carries a query string. The two function names, matched
	  // ignoring case, differ in limits: the first asks doQuery for up to 200 hits, and the second
	  // asks doQueryXML for up to 2000 with the XML flag.
	  if (request instanceof IndexServiceReqEvt)
	  {
		IndexServiceReqEvt isreq = (IndexServiceReqEvt)request;
		IndexServiceReqRepEvt reply = new IndexServiceReqRepEvt(function);

		if (function.equalsIgnoreCase("QueryLocalIndexServerReq")) {
			String query = isreq.getQueryStr();
			System.out.println("REQUEST SERVICE::QueryLocalIndexServerReq:: " + query);
			reply._hits = doQuery(query, (Vector)isreq.get("accountlist"));
		} else if (function.equalsIgnoreCase("QueryLocalIndexServerReq2")) {
			String query = isreq.getQueryStr();
			System.out.println("REQUEST SERVICE::QueryLocalIndexServerReq2:: " + query);
			reply._hits = doQueryXML(query, (Vector)isreq.get("accountlist"));
		} else {
            reply._exception = new GenericXcp("Function Not Found");
		} 
		// Both query helpers return null on any failure. So a reply that has neither hits nor an
		// exception means the search itself failed, and the reply records the failing query
		// string.
		if (reply._hits == null && reply._exception == null)
			reply._exception = new GenericXcp("Query failed: " + isreq.getQueryStr());

		return reply;

	  }
	  else
	  {
        System.out.println(
		  DBG + ": function '" + function + "' not recognized.");

          // Events of any other type get an empty reply carrying a CMapServerXcp that names the
          // function.
          IndexServiceReqRepEvt resp = new IndexServiceReqRepEvt();
          resp._exception = new CMapServerXcp(1, getServiceName() + ":" + function);

		  return resp;
	  }
	}

    public RuleSet getRuleSet()  {
        return _ruleSet;
    }

	/**
	 * Applies one condition to the rules for a resource. The rule set is written back to disk only
	 * when applyRules reports a match, which avoids a write for every condition.
	 */
	public void handleCondition(ObjectId rid, String condition, 
		RuleJustification j) {
		if (_ruleSet.applyRules( rid, condition, j ) ) {
			_ruleSet.writeRules();
		}
	}	

	/**
	 * Asks the private server for the ResourceInfo entries on the path from pid to rid. For each
	 * entry it applies the given condition and then a "modified" condition, so every resource on
	 * the path sees both. A ResioXcp stops the work and returns false, and any conditions already
	 * applied remain in effect.
	 */
	public Boolean handleRemoteConditions(String condition, ObjectId rid, ObjectId pid, RuleJustification rj) {
		Vector resourceInfo = null;
		ResourceInfo rii = null;
		
		try {
			resourceInfo = PrivServer.getPrivServer().getResourceInfoPathToResource(pid, rid);
			for (int i = 0; i < resourceInfo.size(); i++) {
				rii = (ResourceInfo)resourceInfo.elementAt(i);	
				handleCondition(rii.getResourceId(), condition, rj);	
				handleCondition(rii.getResourceId(), "modified", rj);
			}
		}
		catch (ResioXcp res) {
			res.printStackTrace();
			return new Boolean( false );
		}
		
		return new Boolean( true );
	}
	
	/**
	 * Returns null instead of an empty list when no rule set exists.
	 */
	public Vector handleGetNotifications(UserInfo uinfo) {
		if (_ruleSet != null) {
			return _ruleSet.getNotifications(uinfo);
		}
		
		return null;
	}
	
    /**
     * Handle a request to add a rule for this server.
     *
     * @param rule   the rule to add
     * @return Boolean whether the rule belongs to this server and was added.
     */
    public Boolean handleAddRule(Rule rule) {
		// A rule addressed to another server is rejected with false and the rule set is left
		// unchanged. The rule's server id is compared with this server's own id.
		ObjectId sid = _privServer.getServerId();
		if (rule.getServerId().equals(sid)) {
			_ruleSet.addRule(rule);
			return new Boolean(true);
		} else {
			return new Boolean(false);
		}
    }

    /**
     * Handle a request to remove a rule for this server.
     *
     * @param rule   the rule to remove
     * @return Boolean whether the rule belongs to this server and was removed.
     */
    public Boolean handleRemoveRule(Rule rule) {
		// Uses the same server-id check as handleAddRule, so a rule from another server can't
		// remove a local one.
		ObjectId sid = _privServer.getServerId();
		if (rule.getServerId().equals(sid)) {
			_ruleSet.removeRule(rule);
			return new Boolean(true);
		} else {
			return new Boolean(false);
		}
    }

    /**
     * Handle request to show the Index Server that is in use.
     */
    public String handleShowIS() {
		// Only prints which index server the feed talks to. The returned string is fixed either
		// way.
		if (_isf != null) {
			if (_isf.getISClient() != null) {
				System.out.println("Index Server name is " + _isf.getISClient()._isHost);
			} else {
				System.out.println("Index Server Client is null");
			}
				
		} else {
			System.out.println("The ISF is null");
		}

		return "handleShowIS:done";
    }

    /**
     * Handle request to reset the Index Server that is in use.
     */
    public String handleResetIS() {
		// Replaces the feed's client with whatever CMIndex.getISForServer now returns. Without a
		// feed, this does nothing.
		if (_isf != null) {
			_isf.setISClient(CMIndex.getISForServer());

			System.out.println("New Index Server name is " + _isf.getISClient()._isHost);
		}

		return "handleResetIS:done";
    }

	/**
	 * Flags the feed, if one exists, to resend. It always records the current time through
	 * CMIndex.writeTime, even on servers without a feed.
	 */
	public void setIndexChanged() {
		if (_isf != null) {
			_isf.setIndexChanged(true);
		}
		
		CMIndex.writeTime( new Date() );
	}
	
    /**
     * Check to see if the time is newer than _lastUpdate in CMIndex
     * @param time The time of the last server update
     */
    public String handleSendIndex(Date time) {
		// Resends when the caller's date is earlier than CMIndex._lastUpdate. For example, a date
		// one hour before the last update calls setIndexChanged, which also stamps a new time. An
		// equal or later date changes nothing.
		if (_isf != null && time != null) {
			if (time.before(CMIndex._lastUpdate)) {
				System.out.println("The date on the server is before the last update of the index, so send it again");
				setIndexChanged();
			} else {
				System.out.println("The date on the server is after the last update of the index, so no problems");
			}
		}

		return "handleSendIndex:done";
    }

    /**
     * Handle request to reset the index.
     */
    public Integer handleResetIndex() {
		// Only the first request starts a reset, stopping any running feed before
		// CMIndex.init(true). indexerFinished clears the flag, so requests that arrive in between
		// return 1 without acting. The return value is always 1.
		if (!_resettingIndexInProgress) {
			_resettingIndexInProgress = true;
			if (_isf != null) {
				_isf.stopISF();
			}
			CMIndex.init(true);
		}
		return new Integer(1);
    }

    public String handleDumpIndex() {
    	String DBG = "IndexChangeService::handleDumpIndex: ";
		System.out.println(DBG + "Current state of index is :");

		CMIndex.dumpIndex();

		return "Done.";
    }

    /**
     * Prints every table entry with its name and parent, then runs checkResourceTable. That check
     * can send adds and deletes through the listener, so this dump also changes the index.
     */
    public String handleDumpTable() {
    	String DBG = "IndexChangeService::handleDumpTable: ";
		System.out.println(DBG + "Current state of index usage is :");
		for (Enumeration e = _resTable.getKeys(); e.hasMoreElements(); ) {
			ObjectId id = (ObjectId)e.nextElement();
			ResourceEntry re = (ResourceEntry)_resTable.get(id);
			System.out.println(id + " " + re.getName() + " in " + re.getParentId());
		}
		checkResourceTable();
		return "Done";
    }

    public String handleVerifyIndex() {
    	String DBG = "IndexChangeService::handleVerifyIndex: ";
		System.out.println(DBG + "Verifing Index :");
		
        // Lists the local resources and checks each one on a background thread, so the caller gets
        // "Started" at once. The thread starts only when at least one resource exists. It clears
        // _notInIndex first, so numNotInIndex reflects the run in progress. Each resource that no
        // "rid" term matches is recorded and reported to the listener as added.
        Vector files = CMIndex.getLocalResources(null);
        _totalResources = files.size();
        int count = 0;

        if (_totalResources > 0)
            new Thread("IndexChangeService-Progress") {
                public void run() {
                    _notInIndex.clear();
                    for (int i = 0; i < files.size(); i++) {
                        ResourceInfo ri = (ResourceInfo)files.elementAt(i);
                        if (CMQuery.findDocuments(new Term("rid", ri.getResourceId().toString())) == null) {
                            System.out.println("Not in index: " + ri);
                            _notInIndex.add(ri);
                            _icl.resourceAdded(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), new Hashtable());
                        }
                    }
                }
            }.start();
        
        

		return "Started";
    } // end method handleVerifyIndex


    /**
     * Prints feed settings and the last feed time when a feed exists, then builds the returned
     * report from IndexStatistics over the index file.
     */
    public String handleShowStats() {
		String DBG = "IndexChangeService::ShowStats: ";
		System.out.println( DBG );

		System.out.println("Send to indexserver is " + _send);
		System.out.println("Timeout to send is " + _timeout + " Minutes");
		if (_isf != null) {
			System.out.println("Indexserver is " + CMIndex.getISForServer()._isHost);
			System.out.println("Last update was " + _isf.getLastUpdateTime());
		}
        String stats = "";
		_pool.getStats();

        stats = doIndexStatistics(stats);


        System.out.println(stats);
        return stats;
    }

    /**
     * The incoming string is overwritten either way. The caller gets the statistics report, or an
     * error message naming the corrupt index path when gathering throws IndexCorruptEvt.
     */
    private String doIndexStatistics(String stats) {
    	IndexStatistics is = new IndexStatistics(CMIndex._indexFileName);

        try {
            is.gatherStatistics();
            stats = is.report();
        }
        catch (IndexCorruptEvt ice) {
            ice.printStackTrace();
            stats = "Error:: The index at " + ice.getIndexPath() + " is corrupted";
        }
        return stats;
    }

	/**
	 * Counts the misses from the latest verification run. The count may still grow while that
	 * run's thread is working.
	 */
	public int numNotInIndex() {
		return _notInIndex.size();
	}

	public Enumeration notInIndex() {
		return _notInIndex.elements();
	}

    /**
     * Queries the remote index server client and keeps only ResourceSearchResult entries. A
     * missing client, a failed connection, an exception or a null result list each yield an empty
     * Vector, so this method never returns null.
     */
    public Vector queryIndexServer(String query) {
        ISRHClient isc = null;
        Vector hits = new Vector();

        System.out.println("***********Search Index Server********");

        Vector results = new Vector();
        try {
          isc = CMIndex.getISClient();
          if (isc != null) {
            isc.init();
            if (isc.connected()) {
              System.out.println("******** going to query ***********");
              results = isc.query(query);
              System.out.println("******** finish query, hits number is :" + results.size() + "***********");
            } else {
              System.out.println("a connection error");
            }
          } else {
            System.out.println("a connection error -- isc is null");
          }
        } catch (Exception ioe) {
          System.out.println("An exception while creating the index server client "
                             + ioe);
        }
	
		if ( results == null) {
		  System.out.println("******** queryResults is null, returning ***********");

		  return new Vector();
        }
        for (int i = 0; i < results.size(); i++) {
            SearchResult current = (SearchResult)results.get(i);
            if (current instanceof ResourceSearchResult) {
                hits.add(current);
            }
        }

        System.out.println("************ IndexService::queryIndexServer finished ****************");

        return hits;
    }

     /**
     *  This is the name of the service known to the service manager.
     *
     *  @return String This is the name of the service.
     */
    public String getServiceName() {
        return SERVICE_NAME;
    }

    public void restartService() {
    }

  /**
   * Opens CMQuery and runs a local wildcard search capped at 200 hits without the XML flag. It
   * always closes CMQuery in finally, ignoring a RuntimeException from close so that it can't
   * replace the result. Any search exception is logged and leaves hits null, which callers treat
   * as failure.
   */
  private Vector doQuery(String query, Vector accountList) {
    Vector hits = null; // query reply
    try {
      CMQuery.init();
      hits = CMQuery.submitWildcardLocal(query, null,
                                                  200, accountList, false);
    } catch (Exception ioe) {
      System.out.println("caught a " + ioe.getClass() +
              "\n with message: " + ioe.getMessage());
      ioe.printStackTrace();
    } finally {
      try {
        CMQuery.close();
      } catch (RuntimeException re) {
      }
    }
	return hits;
  }  
  
  
  /**
   * Same sequence as doQuery, but with a 2000-hit cap and the XML flag set.
   * handleServiceRequestEvt uses it for QueryLocalIndexServerReq2.
   */
  private Vector doQueryXML(String query, Vector accountList) {
		Vector hits = null; // query reply

    try {
      CMQuery.init();

      hits = CMQuery.submitWildcardLocal(query, null,
                                               2000, accountList, true);
    } catch (Exception ioe) {
      System.out.println("caught a " + ioe.getClass() +
                            "\n with message: " + ioe.getMessage());
      ioe.printStackTrace();
    } finally {
      try{
	  CMQuery.close();
      } catch (RuntimeException re) {
      }
    }
	return hits;
  }
  
  
	/**
     *  This method is called to initialize the service.
     *
     *  @return boolean indicates success or failure.
     */
    public boolean initService() {
		// register with the private server
		// as a listener for new and deleted resources...
		
		_privServer = PrivServer.getPrivServer();
		// _resTable is set here, so checkResourceTable and handleDumpTable have nothing to work on
		// before initialization.
		_resTable = _privServer.getResourceTable();
		// A failure to register the server listener is only logged; initialization continues.
		try {
				ServerListManager.getInstance().addServerListener("indexer", FindIndexServers.getInstance(), SERVER_LOCATION_PERIOD, SERVER_STATUS_PERIOD);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The listener is registered with the private server on every server, and also with the
		// indexer module on local ones.
		_icl = new IndexChangedListener(this, null);
		_privServer.addListener(_icl);

		_isRemote = _privServer.isRemote();
		
		// Local servers share one rules.ser file. Remote servers prefix the file name with their
		// server id string. Both load it into a new RuleSet.
		if (!_isRemote) {
			IndexerMod.getIndexerMod().addListener(_icl);
		
			_rulefile = PrivServer.getWorkingDirectory() + File.separator + "rules.ser";
			_ruleSet = new RuleSet(_rulefile);
		} else		{
		   _rulefile = PrivServer.getWorkingDirectory() + File.separator + PrivServer.getPrivServer().getServerIdStr()+"rules.ser";
		    _ruleSet = new RuleSet(_rulefile);
		}
		   
        // Reports success even when server-list registration failed.
        return true;
    }

    /**
     * The service may never be stopped.
     */
    public boolean okToStopService() {
        return false;
    }

    /**
     * Handle the requests to this service.
     *
     * @param  request  The admin request, service request or request hashtable
     * @param  local  Whether the request is local
     * @return Serializable  The result of the request, or null on failure.
     */
    public Serializable requestToService( Serializable request, boolean local ) {
        String DBG = "IndexChangeService::requestToService: ";

		try {
            // For admin requests, any function ending in getVersion returns the GUI jar's version,
            // and getGui returns the GUI class. Any other function returns an
            // InvalidParameterException rather than throwing it.
            if (request instanceof AdminServiceRequest) {
              String function = ((AdminServiceRequest)request).getServiceFunction();

              if (function.endsWith("getVersion")) {
                return AdminUtil.getVersion(SERVICE_GUI_JAR_FILE);
              } else if (function.equals("getGui")) {
                return AdminUtil.getGui(SERVICE_GUI_JAR_FILE,"nlk.indexer.IndexChangeServiceGui");
              }
              System.out.println(DBG + " is an unknown adminservice function ");
              return new InvalidParameterException(DBG);
            }

			Object param = null;
			// A ServiceRequest may wrap either an event or a hashtable. Any other parameter yields
			// null.
			if (request instanceof ServiceRequest) {
				param = ((ServiceRequest)request).getServiceParam();
                System.out.println(DBG + "calling handleServiceRequest");
                if (param instanceof ServiceRequestEvt) {
  				    return handleServiceRequestEvt((ServiceRequestEvt)param, local);
                } else if (param instanceof Hashtable) {
  				    return handleHashtable((Hashtable)param, local);
                } else {
					return null;
				}
			} else if (request instanceof Hashtable) {
                System.out.println(DBG + "calling handleHashtable");
				return handleHashtable((Hashtable)request, local);
			} else {
                System.out.println(DBG + "returning InvalidParameterException (" + request.getClass().getName() + ")");
				return new InvalidParameterException(request.getClass().getName());
			}
        }
		catch (Exception e) {
			e.printStackTrace();
            return null;
		}
    }

  /**
   * Reindexes a folder's direct contents. It skips entries whose MIME major type is x-nlk-project,
   * then reports each remaining resource to the listener as a local "add" whose source and target
   * references are identical. A ResioXcp stops the loop, and adds already sent remain.
   */
  public void reindexFolderResources(String sProjectId) {

	   Vector resources = new Vector();

    try {
       Vector toc = PrivServer.getPrivServer().getFolderTOC( new ObjectId( sProjectId) );

       for (int i = 0; i < toc.size(); i++) {
          ResourceInfo ri = (ResourceInfo)toc.elementAt( i );
          if (!ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")) {
           resources.add(ri);
          }

       }

       // now that you have the correct ResourceInfos

       for (int i = 0; i < resources.size(); i++) {
          ResourceInfo ri = (ResourceInfo)resources.elementAt( i );
          LogicalOperationInfo loItem = new LogicalOperationInfo ("add",
																  "local",
                                                                  new ResourceReference(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId() ),
                                                                  new ResourceReference(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId() ) );

          Hashtable hashtable = new Hashtable();
          hashtable.put( "logical.operation.info", loItem);

          _icl.resourceAdded( ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), hashtable );
       }
    } catch (ResioXcp resio) {
      resio.printStackTrace();
    }
  }

  /**
   * Called when indexing completes. On remote servers it may start an IndexServerFeed. On every
   * path it ends by marking indexing finished and re-enabling resets.
   */
  public void indexerFinished() {
      _notificationsEnabled = false;
		if (_isRemote) {
			// Start a thread to feed information to the Index Server...
			String hostname = _privServer.getServerId().toString();
			
			_ruleSet.setServerName(_privServer.getServerName());

			// Colons in the server id are replaced with underscores to form the host name given to
			// the feed.
			hostname = hostname.replace(':', '_');
			System.out.println("Hostname is " + hostname);
            System.out.println("Index directory is " + CMIndex.getIndexFileName());
			System.out.println("Setting server id to " + _privServer.getServerId().toString());

        System.out.println("IndexChangeService::run: Starting IndexServerFeed");
			_send = _privServer.getSetting("sendtoindexserver");
			// The feed is skipped only when the setting exists and is not "true" in any letter
			// case. An absent setting starts the feed. For example, "FALSE" skips it and "True"
			// starts it.
			if ((_send != null) && (_send == null || !_send.toLowerCase().equals("true"))) {
				CMIndex._isf = null;
				System.out.println("Send to indexserver set to false, so we're not starting the index server feed");
				System.out.println("The index will still be available as a private server");

			} else { 
				// An absent or non-numeric timeout falls back to 10. For example, "abc" gives 10
				// and "25" gives 25.
				String times = _privServer.getSetting("sendtoindexserver.timeout");
				try {
					if (times == null) {
						_timeout = 10;
					} else {
						_timeout = Integer.parseInt(times);
					}
				} catch (NumberFormatException nfe) {
					_timeout = 10;
				}
				
				// Marks the index changed and stamps the time before the feed starts, and only
				// then publishes the feed to CMIndex._isf.
				_isf = new IndexServerFeed(hostname, CMIndex.getIndexFileName(), _privServer.getServerId().toString(),
							CMIndex.getISForServer(), _timeout, 
							getIndexChangeService());

				setIndexChanged();
			
				_isf.start();
				CMIndex._isf = _isf;
			}
		}

        // Reached on local servers and with disabled feeds too, which is what lets
        // handleResetIndex act again.
        _reindexingFinished = true;
		_resettingIndexInProgress = false;
    }
	
    public static boolean isIndexingFinished() {
        return _reindexingFinished;
    }
  
    /**
     * Reconciles the resource table with the index in both directions. Each table id other than
     * the root folder must match exactly one "rid" document, and ids that are missing or
     * duplicated are sent to the listener again as adds. Each rid in the index that is absent from
     * the table is sent as a delete.
     */
    private void checkResourceTableIds(ResourceTable rt) {
	int numNull = 0;
	int numOther = 0;
	int numRight = 0;
	int numTotal = 0;
	try {
	    ObjectId ServerId = PrivServer.getPrivServer().getServerId();
	    ObjectId rootFolder = PrivServer.getPrivServer().getRootFolderId();
	    Enumeration keys = rt.getKeys();
	    while (keys.hasMoreElements()) {
		ObjectId oid = (ObjectId)keys.nextElement();
		String fid = oid.toString();
		// The root folder is counted as correct without an index lookup.
		if (oid.equals(rootFolder)) {
		    numRight++;
		} else {
		    Vector buf = CMQuery.findDocuments(new Term("rid", fid));
		    if (buf == null) {
			// Add the resource to the index...
			ResourceEntry re = (ResourceEntry)rt.get(oid);
			System.out.println("Could not find " + fid + " named " + re.getName());
			LogicalOperationInfo loInfo = new LogicalOperationInfo("add",
				"local",
				new ResourceReference(
				    ServerId,
				    re.getParentId(),
				    oid),
				    new ResourceReference(
					ServerId,
				    re.getParentId(),
				    oid ) );
			Hashtable hashtable = new Hashtable();
			hashtable.put("logical.operation.info", loInfo);
		    
			_icl.resourceAdded(ServerId, re.getParentId(), oid, hashtable);
			numNull++;
		    } else if (buf.size() != 1) {
			// Add the resource to the index...
			ResourceEntry re = (ResourceEntry)rt.get(oid);
			System.out.println("Found multiple instances of " + fid + " named " + re.getName());
			LogicalOperationInfo loInfo = new LogicalOperationInfo("add",
				"local",
				new ResourceReference(
				    ServerId,
				    re.getParentId(),
				    oid),
				new ResourceReference(
				    ServerId,
				    re.getParentId(),
				    oid) );
			Hashtable hashtable = new Hashtable();
			hashtable.put("logical.operation.info", loInfo);
			_icl.resourceAdded(ServerId, re.getParentId(), oid, hashtable);
			numOther++;
		    } else {
			numRight++;
		    }
		}
		// Every key is counted, the root included, so numTotal equals numNull plus numOther plus
		// numRight.
		numTotal++;
	    }

	    // Second pass: every rid value stored in the index is looked up in the table.
	    Vector index = CMIndex.getFieldEntries("rid");
	    for (int ii = 0; ii < index.size(); ii++) {
		// Make sure all index entries are in the resource table...
		ObjectId temp_rid = new ObjectId((String)index.elementAt(ii));
		ResourceEntry re = (ResourceEntry)rt.get(temp_rid);
		if (re == null) {
		    System.out.println("Could not find " + temp_rid.toString() + " in RID Table ");

		    // The table has no entry to supply a parent, so the orphan's own id serves as both
		    // parent and resource in the delete.
		    LogicalOperationInfo loInfo = new LogicalOperationInfo("delete",
			"local",
			new ResourceReference(
			    ServerId,
			    temp_rid,
			    temp_rid ),
			new ResourceReference(
			    ServerId,
			    temp_rid,
			    temp_rid ) );
		    Hashtable hashtable = new Hashtable();
		    hashtable.put("logical.operation.info", loInfo);
		    _icl.resourceDeleted(ServerId, temp_rid, temp_rid, hashtable);
		}
	    }
	} catch (ResioXcp rx) {
	    rx.printStackTrace();
	}

	System.out.println("\n\nTotal of " + numTotal + " documents had " + numNull + " null, " + numOther + " other, and " + numRight + " correctly found.\n\n");
	
    }

    /**
     * Does nothing until initService has set the resource table.
     */
    public void checkResourceTable() {
	if (_resTable != null)
	    checkResourceTableIds(_resTable);
    } // end checkResourceTable

}
