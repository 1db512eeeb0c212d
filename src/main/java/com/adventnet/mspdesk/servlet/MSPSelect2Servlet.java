/*
 * Answers select2 dropdown lookups for MSP-specific modules (queues by account, sites, accounts,
 * support groups, site custom filters) and adds account scoping to user lookups. process reads
 * paging, search text and an optional JSONP callback name from the request, then branches on
 * params.module. The group, site (non-auto-action), account and unmatched-module branches write
 * their own output and return. The remaining branches fill selectList, which is written at the end
 * as select2 JSON or option-group JSON. getUserJSON narrows user searches to the accounts named by
 * the calling module, runs the lookup inside an MSPThreadLocalScope, and otherwise falls back to
 * the base class.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.servlet.Select2Servlet;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.sdpod.v3api.utils.MSPUserAPIUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSelect2Servlet extends Select2Servlet{
	private static final long serialVersionUID = 1L;
    
    private static final Logger logger = Logger.getLogger("com.adventnet.mspdesk.servlet.MSPSelect2Servlet");
    @Override
	protected void process(HttpServletRequest req, JSONObject params, PrintWriter out,SDResourceBundle bundle) throws Exception {
        JSONArray returnJsonArr = null;
        Map selectList = new LinkedHashMap();
        String module = params.getString("module");
        Boolean isCustomFilter=false;
        String selectedElementIds = "";
        Integer dropdownLength = 100;
        // A non-numeric page or per_page throws NumberFormatException out of process.
        int page = (req.getParameter("page") == null) ? 1 : Integer.parseInt(req.getParameter("page"));
		if(page <= 0) {
			page = 1;
		}
		int perPage = (req.getParameter("per_page") == null) ? 25 : Integer.parseInt(req.getParameter("per_page"));
		// perPage is clamped to 20..100; for example per_page=10 becomes 20, 500 becomes 100, and
		// an absent value gives the default 25.
		if(perPage <= 20) {
			perPage = 20;
		}
		if(perPage > 100) {
			perPage = 100;
		}
		// pagesToSkip counts whole pages before the requested one: page=3 skips 2. Without a page
		// parameter it is 0, and page=0 is first raised to 1, which also skips 0.
		int pagesToSkip = (req.getParameter("page") == null) ? 0 : (page - 1);
		
        if (params.has("dropdownLength")) {
            dropdownLength = params.getInt("dropdownLength");
        }
        String searchText = null;
        if( req.getParameter("searchText") != null )
    	{
        	searchText = URLDecoder.decode(req.getParameter("searchText"));
    	}
        if(searchText != null && searchText.equals("")) {
            searchText = null;
        }
        // Backslashes must be doubled before asterisks are escaped, or the backslash added in
        // front of each asterisk would itself be doubled; for example a*b becomes a\*b, and a\b
        // becomes a\\b.
        if(searchText != null && searchText.contains("\\")) { // Escape backslashes for the search.
            searchText = searchText.replace("\\", "\\\\");
        }
        if(searchText != null && searchText.contains("*")) {
            searchText = searchText.replace("*", "\\*");	// Escape asterisks for the search.
        }
        String callbackFunctionName = null;
        if(req.getParameter("callback") != null) {
            callbackFunctionName = req.getParameter("callback");
			// The callback name is written straight into the response as a function call, so only
			// letters, digits and underscores are accepted; any other name aborts the request.
			if(!callbackFunctionName.matches("^[a-zA-Z0-9_]+$")) {
				throw new Exception("callback function name is invalid");
			}
        }
        JSONObject defaultDropdownData = null;
        if(params.has("defaultDropdownData")) {
            defaultDropdownData = params.getJSONObject("defaultDropdownData");
            // The default entries are gathered here but are only merged into the output by the
            // account branch, which puts them ahead of its results.
            selectList = this.getSelectListForDefaultDropDown(params, String.valueOf(page), searchText );
        }
        if ("group".equals(module)) {
            // A selectAllGroups lookup made with a callback is handled entirely by the base
            // servlet.
            if (params.has("selectAllGroups") && callbackFunctionName != null) {
                super.process(req, params, out,bundle);
                return;
            }
            String restrictSiteIds="";
            if(params.has("restrictSiteIds")) {
            	restrictSiteIds=params.getString("restrictSiteIds");
            }
            Long[] accountIdArr=null;
            if(params.has("restrictAccountIds")) {
            	String restrictAccountIds=params.getString("restrictAccountIds");
            	if(!restrictAccountIds.isEmpty()) {
            		String[] restrictAccountIdArr=restrictAccountIds.split(",");
            		// restrictAccountIds lists accounts to leave out; the read-only map is copied
            		// so its keys can be removed. With accounts {1,2,3} and "2", the queue lookup
            		// gets [1,3]. A non-numeric entry throws NumberFormatException.
            		Map allAccountsReadOnly = AccountUtil.getInstance().getAllAccounts_ReadOnly();
            		Map allAccounts = new LinkedHashMap(allAccountsReadOnly);
            		Set accountSet=allAccounts.keySet();
            		for(String  restrictAccountId :restrictAccountIdArr ) {
            			accountSet.remove(new Long(restrictAccountId));
            		}
            		accountIdArr=(Long[])accountSet.toArray(new Long[allAccounts.size()]);
            	}
            }
            // accountIdArr stays null when restrictAccountIds is absent or empty;
            // selectedElementIds is always the empty string here.
            Map queueMap = MSPDeskUtil.getInstance().getQueueListForAccounts(accountIdArr, dropdownLength, searchText, selectedElementIds,restrictSiteIds);
            Iterator itr = queueMap.keySet().iterator();
            returnJsonArr=new JSONArray();
            while(itr.hasNext()){
                Long queueId = (Long)itr.next();
                String queueName = (String)queueMap.get(queueId);
                JSONObject queueJSON = new JSONObject();
                queueJSON.put("id", queueId);
                queueJSON.put("name", queueName);
                returnJsonArr.put(queueJSON);
            }
            // Group results are written as plain id/name JSON, with no callback wrapping.
            out.println(returnJsonArr.toString());
            return;
    	} else if ("site".equals(module)) {
            if(!params.has("forautoaction")) {
                String accountIdStr = req.getParameter("WF_ACCOUNTID");
                if (accountIdStr == null && params.has("WF_ACCOUNTID")) {
                    accountIdStr = params.getString("WF_ACCOUNTID");
                }
                // accountId 0 means no account was given (parameter missing or the string "null");
                // sites are then looked up across accounts with the account name appended.
                long accountId = 0L;
                if (accountIdStr != null && !"null".equals(accountIdStr)) {
                    accountId = Long.parseLong(accountIdStr);
                }
                boolean appendAccountName = false;
                if (accountId == 0) {
                    appendAccountName = true;
                }
                Long[] accountIdArr= {accountId};
                // With no account chosen, accountIdArr is {0} unless restrictAccountIds is
                // non-empty. In that case it becomes every account not in the list, and if every
                // account is excluded the array is empty and an empty JSON array is returned.
                if(accountId==0) {
                	String  restrictAccountIds="";
                    if(params.has("restrictAccountIds")) {
                    	restrictAccountIds=params.getString("restrictAccountIds");
                    	if(!restrictAccountIds.isEmpty()) {
                    	String[] restrictAccountIdArr=restrictAccountIds.split(",");
                    	Map allAccounts = AccountUtil.getInstance().getAllAccounts_ReadOnly();
                		allAccounts = new HashMap(allAccounts);
                		Set accountSet=allAccounts.keySet();
                		for(String  restrictAccountId :restrictAccountIdArr ) {
                			accountSet.remove(new Long(restrictAccountId));
                		}
                		accountIdArr=(Long[])accountSet.toArray(new Long[allAccounts.size()]);
                    	}
                    }
                }
                logger.log(Level.FINE, "The dropdownLength {0} With searchText is: {1}", new Object[] { dropdownLength, searchText });
                if(accountIdArr.length > 0){
                    returnJsonArr = AccountUtil.getInstance().getSiteJSONForAccount(accountIdArr, true, dropdownLength, searchText, appendAccountName);
                }else{
                    returnJsonArr = new JSONArray();
                }
                
                //  while rendering in global view
                if (params.has("forBusinessView") || params.has("showAllSite")) {
                
                    // The entry is written with an unquoted key, which org.json's JSONObject
                    // parser accepts. It becomes the first option, with id -1, ahead of the site
                    // list.
                    String dropDownData = "{id : -1, text : \"-- "+ ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.reports.globalview.allsites") +" --\"}"; 
                    JSONObject json = new JSONObject(dropDownData);
                    returnJsonArr = new JSONArray().put(json).putAll(returnJsonArr);
                }
                if (callbackFunctionName != null) {
                    out.println(callbackFunctionName + "(" + returnJsonArr.toString() + ")");
                }
                else{
                    out.println(returnJsonArr.toString());
                }
                return;
            } else {
                /**
                 * Lists only the sites of the selected accounts.
                 */
                String accsList=req.getParameter("accountsList");
                Long[] accs = null;
                    // When all accounts are chosen, accs stays null in the call below.
                    if(req.getParameter("customtriggerAllAccounts")!=null){
                        selectList.putAll(AccountUtil.getInstance().getSiteAccountList(accs, true, dropdownLength, searchText, true));
                    }
                    else if(accsList!=null && !"".equals(accsList)){
                        String[] accountsList=accsList.split(",");
                        accs = new Long[accountsList.length];
                        for(int i=0; i<accountsList.length; i++){
                            accs[i]=Long.valueOf(accountsList[i]);
                        }
                        // The last argument to getSiteAccountList is true only when more than one
                        // account is listed.
                        if(accs.length>1){
                            selectList.putAll(AccountUtil.getInstance().getSiteAccountList(accs, true, dropdownLength, searchText, true));
                        }
                        else{
                            selectList.putAll(AccountUtil.getInstance().getSiteAccountList(accs, true, dropdownLength, searchText, false));
                        }
                    }
            }
        } else if ("account".equals(module)) {
            // The lower-cased term is used both for the account search and for matching the
            // localized "none" label below.
            String searchTerm = searchText == null ? null : searchText.toLowerCase();
            boolean restrictAccess = true;
	     	returnJsonArr = AccountUtil.getInstance().getAccountsAsJSON(searchTerm,  perPage,pagesToSkip, restrictAccess);

            String entity = req.getParameter("entity");
            // Task screens get an extra "$(none)" option, shown when there is no search text or
            // when the search text appears in the localized "none" label.
            if ("task".equals(entity) && (searchText == null || bundle.getString("common.none").toLowerCase().contains(searchTerm))) {
                returnJsonArr.put(new JSONObject().put("id", "$(none)").put("text", bundle.getString("common.none")));
            }
            if (defaultDropdownData != null) {
                // Default dropdown entries collected earlier are placed ahead of the account
                // results.
                JSONArray temp = new JSONArray(Select2Util.getInstance().constructJSONData(selectList, false, true));
                temp.putAll(returnJsonArr);
                returnJsonArr = temp;
            }
            if (callbackFunctionName != null) {
                out.println(callbackFunctionName + "(" + returnJsonArr.toString() + ")");
            } else {
                out.println(returnJsonArr.toString());
            }
            return;
    	}else if("supportGroup".equals(module)){
			String siteIdString = null;
            if(params.has("siteId")){
                siteIdString = params.getString("siteId");
            } else{
                siteIdString = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-SITE");
		        // Without a stored DASHBOARD-SITE preference, the site ID falls back to "-2" for
		        // users who are neither SDAdmin nor all-access technicians, and to "0" for
		        // everyone else.
		        siteIdString  = (siteIdString != null && !"null".equals(siteIdString)) ? siteIdString : !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId()) ? "-2" : "0";
            }
			Long siteId = null;
			if(siteIdString!=null){
				try {
					// An empty site string counts as 0. A missing or non-numeric WF_ACCOUNTID
					// makes parseLong throw, and that failure is rethrown with the account value
					// in the message.
					siteId = siteIdString.isEmpty() ? 0L : Long.parseLong(siteIdString.trim());
					Long accountId = Long.parseLong(req.getParameter("WF_ACCOUNTID"));
					selectList.putAll(MSPDeskUtil.getInstance().getSupportGroupList(accountId, siteId, dropdownLength, searchText));
				} catch (Exception ee) {
					throw new Exception("Support groups could not be listed for account " + req.getParameter("WF_ACCOUNTID"), ee);
				}
			}
		}else if("customfilter_site".equals(module)){
			Long ddLength = 100L;
			if (params.has("dropdownLength")){
				ddLength = params.getLong("dropdownLength");
            }
			Map siteMap = allSitesToSelect(searchText, params, ddLength);
			AccountUtil accUtil = AccountUtil.getInstance();
            String allSites = bundle.getString("sdp.common.site.allmysite");
			// The "$(my_site)" option is listed first, but only when there is no search text or
			// the localized label contains it (compared in lower case).
			if(searchText==null || allSites.toLowerCase().contains(searchText.toLowerCase())){
				selectList.put("$(my_site)", allSites);
            }
			if( siteMap!=null ) {
			    Iterator siteItr = siteMap.keySet().iterator();
                while (siteItr.hasNext()) {
                    Long siteId = (Long) siteItr.next();
                    String siteName = (String) siteMap.get(siteId);
					
                    // Each site label is prefixed with its account name, so a site "Main" of
                    // account "AccountA" shows as "AccountA, Main".
                    siteName = accUtil.getAccountName(accUtil.getAccountForSite(siteId)) + ", " + siteName;
					
                    selectList.put(siteId, siteName);
                }
            }
			isCustomFilter = true;
		}else{
            super.process(req, params, out,bundle);
            return;
        }
        Boolean isOptionGroup = false;
        if (params.has("isOptionGroup")){
            isOptionGroup = params.getBoolean("isOptionGroup");
        }
        // Custom-filter output never uses the callback, even if one was supplied.
        if(isCustomFilter){
            out.println(Select2Util.getInstance().constructJSONData(selectList, false,true));
        }
        else if(!isOptionGroup){
            // With a callback, the name is prepended directly to the string from the two-argument
            // constructJSONData, without adding parentheses here.
            out.println(callbackFunctionName == null ? Select2Util.getInstance().constructJSONData(selectList, false, true) : callbackFunctionName + Select2Util.getInstance().constructJSONData(selectList, false));
        }else{
            out.println(callbackFunctionName == null ? Select2Util.getInstance().constructJSONDataForOptionGroup(selectList, true) : callbackFunctionName + Select2Util.getInstance().constructJSONDataForOptionGroup(selectList));
        } 
	}
    
    @Override
	protected JSONArray getUserJSON(String[] ids, String searchTerm, int perPage, int pagesToSkip, Long siteId, Long deptId, boolean restrictAccess, String siteFilterBehaviour, List<String> searchOptions, boolean excludeTech, String entityName, String parentEntityName, Long parentEntityId, boolean addLoggedInTech, HttpServletRequest req) throws Exception {
    	// A logged-in requester never gets technicians in the result, whatever the caller passed.
    	if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
    		excludeTech=true;
		}
        /** fromModule :
         * -----------
         * 1) forAutoAction : Custom trigger
         * 2) Survey : Survey
         * 3) changeTemplate : Change Template
         * 4) Change : Change
         * 5) MSP_Request : MSP request
         * 6) Request : Request
         */
    	String fromModule = req.getParameter("fromModule");
		// Account scoping applies only without an SCP license and only for the listed fromModule
		// values; anything else goes straight to the base implementation.
		if (!ServiceDeskUtil.isSCPLicense() && fromModule != null && !"null".equals(fromModule) && ("forAutoAction".equals(fromModule) || "Survey".equals(fromModule) || "changeTemplate".equals(fromModule) || "Change".equals(fromModule) || "Request".equals(fromModule) || "MSP_Request".equals(fromModule))) {
			String accsList = req.getParameter("accountsList");
			Long[] accs = null;
			// allAccountName names the request flag that means "all accounts"; when that flag is
			// "true", no account narrowing happens here.
			String allAccountName = "customtriggerAllAccounts";
			if ("forAutoAction".equals(fromModule)) {
                parentEntityName = "Custom_Trigger";
            }
			if ("Survey".equals(fromModule)) {
                allAccountName = "surveyAllAccounts";
                parentEntityName = "Survey_Criteria";
            } else if ("changeTemplate".equals(fromModule) || "Change".equals(fromModule)) {
                allAccountName = "templateAllAccounts";
                parentEntityName = "Change_Template";
            } else if ("MSP_Request".equals(fromModule)) {
                accsList = req.getParameter("WF_ACCOUNTID");
               // For MSP_Request, an account of "0" clears accsList, so the lookup falls through
               // to the base implementation.
               if(accsList!=null && !"0".equals(accsList))
                   parentEntityName = "MSP_Request";
               else
                   accsList = null; //We dont need to pass accountsList to the below condition when it is for All accounts
            }
			if ("Request".equals(fromModule) && "approvers".equals(entityName)) {
				String accountId = req.getParameter("WF_ACCOUNTID");
				String mspAccId = AccountUtil.getInstance().getMSPOrganization().toString();
				// Approver lookups on requests always include the MSP organization, plus the
				// request's account when WF_ACCOUNTID is present and not the string "null".
				accsList = accountId == null || "null".equals(accountId) ? mspAccId : mspAccId + "," + accountId;
			}
			if (accsList != null && !accsList.equals("") && !"true".equals(req.getParameter(allAccountName))) {
				String[] accountsList = accsList.split(",");
				accs = new Long[accountsList.length];
				for (int i = 0; i < accountsList.length; i++) {
					accs[i] = Long.valueOf(accountsList[i]);
				}
				// These copies exist because the originals are reassigned above, and the lambda
				// passed to run may only capture effectively final variables.
				String _parentEntityName = parentEntityName;
				boolean _excludeTech = excludeTech;
				Long[] _accs = accs;
				boolean isAdmin = Boolean.TRUE.equals(MSPThreadLocal.get() != null ? MSPThreadLocal.get().get("11") : null);
				boolean isChangeTemplate = "Change_Template".equals(_parentEntityName);
				// The lookup runs with no scope map when the thread-local value under key "11" is
				// Boolean.TRUE or the parent entity is Change_Template; otherwise it runs in the
				// current scope.
				HashMap scopeMap = isAdmin || isChangeTemplate ? null : MSPThreadLocalScope.getCurrentMap();
				return (JSONArray) MSPThreadLocalScope.run(scopeMap, () -> {
					return MSPUserAPIUtil.getInstance().getAllUserToSelect(ids, searchTerm, perPage, pagesToSkip, siteId, deptId, restrictAccess, siteFilterBehaviour, searchOptions, _excludeTech, entityName, _parentEntityName, parentEntityId, addLoggedInTech, _accs);
				});
			}
			// An explicitly empty account list, with the all-accounts flag not set, yields no
			// users at all.
			if (accsList != null && accsList.equals("") && !"true".equals(req.getParameter(allAccountName))) {
				return new JSONArray();
			}
		}
		return super.getUserJSON(ids, searchTerm, perPage, pagesToSkip, siteId, deptId, restrictAccess, siteFilterBehaviour, searchOptions, excludeTech, entityName, parentEntityName, parentEntityId, addLoggedInTech, req);
	}

}
