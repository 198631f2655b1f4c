/*
 * Reports one site as a monitored resource by building its key, a flat list of metrics and the
 * child resources beneath it. Every value comes from the SrmContextData passed to the constructor,
 * which all three public methods read. Nothing is cached here, so each call reads the context
 * again and asks the service instance for the paired site anew. The metrics cover counts of
 * groups, plans, recovery VMs and array managers, the pairing state, the names of protected VMs
 * found in no recovery plan, license figures and the server version and build. Children are
 * protection groups, recovery plans, recovery VMs, root folder contents and array managers, each
 * wrapped in its own resource class.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.srm.vrops.util.MetricsUtil;
import com.vmware.vim.binding.drextapi.ArrayManager;
import com.vmware.vim.binding.drextapi.LicenseInfo;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.drextapi.RemoteSite;
import com.vmware.vim.binding.drextapi.ReplicatedArrayPair;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteResource implements ResourceInterface {

    /**
     * Suffixes matched with endsWith against the license cost unit, each with the label reported
     * in its place. NONE is the default for the license strings and for the VM name list.
     */
    private static final String VM = "vm";
    private static final String VM_LABEL = "Per virtual machine";
    private static final String CPU_CORE = "cpuCore";
    private static final String CPU_CORE_LABEL = "Per CPU core";
    private static final String NONE = "None";

    /**
     * Resource kind given to ResourceKey; with the site name and the adapter kind it names this
     * resource.
     */
    private static final String RK_SRM_SITE = "SRM Site";

    /**
     * First element of every metric path, so all values below fall in one "Metrics" group.
     */
    private static final String RG_METRICS = "Metrics";

    // Metric names
    private static final String RA_IS_PAIRED = "Paired";
    private static final String RA_PAIR_NAME = "PairName";
    private static final String RA_PAIR_VC_ADDRESS = "PairVCAddress";
    private static final String RA_CONNECTED = "PairSiteConnected";
    private static final String RA_NAME = "Name";
    private static final String RA_NUMBER_OF_GROUPS = "Groups";
    private static final String RA_NUMBER_OF_PLANS = "Plans";
    private static final String RA_NUMBER_OF_RECOVERY_VMS = "Recovery Virtual Machines Count";
    private static final String RA_VC_ADDRESS = "VC Address";
    private static final String RA_UNPROTECTED_VMS = "UnprotectedVms";
    private static final String RA_NUMBER_OF_AMS = "AMs";

    // License Info
    private static final String RA_EDITION_KEY = "editionKey";
    private static final String RA_EXPIRY_DAYS = "expiryDays";
    private static final String RA_PRODUCT_NAME = "productName";
    private static final String RA_PRODUCT_VERSION = "productVersion";
    private static final String RA_TOTAL_LICENSE_CAPACITY = "totalLicenseCapacity";
    private static final String RA_USED_LICENSE_UNITS = "usedLicenseUnits";
    private static final String RA_COST_UNIT = "costUnit";

    // Server Info
    private static final String RA_VERSION = "version";
    private static final String RA_BUILD = "build";

    /**
     * Single source of every value; the same instance is handed to each child resource built in
     * getChildResources.
     */
    private final SrmContextData _srmContextData;
    private final String _adapterKind;
    private final Logger _logger;

    public SiteResource(final String adapterKind, final SrmContextData srmContextData) {
        _srmContextData = srmContextData;
        _adapterKind = adapterKind;
        _logger = Logger.getDefaultLogger(SiteResource.class);
    }

    @Override
    public ResourceKey getResourceKey() {
        // The identifier value is the server URL and the site UUID joined directly with no
        // separator, so a URL part "A" and a UUID "B" give "AB".
        final ResourceKey resourceKey = new ResourceKey(_srmContextData.getSiteName(), RK_SRM_SITE, _adapterKind);
        final ResourceIdentifierConfig resourceIdentifierConfig = new ResourceIdentifierConfig(
                "InstanceUuid",
                _srmContextData.getSrmFactory().getServerUrl() + _srmContextData.getSiteUuid(), true);
        resourceKey.addIdentifier(resourceIdentifierConfig);

        return resourceKey;
    }

    @Override
    public List<MetricData> getMetricData() {
        // Gather metrics
        int arrayManagerCount = 0;
        // Each count below falls back to 0 when the context returns null, so a site with no
        // groups, plans, recovery VMs or array managers still reports all four counts.
        final Collection<ArrayManager> arrayManagers = _srmContextData.getArrayManagers();
        if (arrayManagers != null) {
            arrayManagerCount = arrayManagers.size();
        }

        int groups = 0;
        final ManagedObjectReference[] protectionGroupsMoRefs = _srmContextData.getProtectionGroupsMoRefs();
        if (protectionGroupsMoRefs != null) {
            groups = protectionGroupsMoRefs.length;
        }

        int plans = 0;
        final ManagedObjectReference[] recoveryPlansMoRefs = _srmContextData.getRecoveryPlansMoRefs();
        if (recoveryPlansMoRefs != null) {
            plans = recoveryPlansMoRefs.length;
        }

        int recoveryVms = 0;
        final Collection<ProtectionGroup.ProtectedVm> recoveryPlanVMs = _srmContextData.getRecoveryPlanVMs();
        if (recoveryPlanVMs != null) {
            recoveryVms = recoveryPlanVMs.size();
        }

        final ServiceInstance serviceInstance = _srmContextData.getSrmFactory().getServiceInstance();
        RemoteSite remoteSite = null;
        String isPaired = "Yes";
        String isConnected = "";
        String pairName = "";
        String pairVcAddress = "";
        final String localVcAddress = _srmContextData.getLocalVcAddress();
        // isPaired starts as "Yes" and only a RemoteSiteNotEnabled fault turns it to "No"; any
        // other exception from getPairedSite leaves the method. If the call returns null without a
        // fault, isPaired stays "Yes" and the connection, name and address metrics stay empty
        // strings.
        try {
            remoteSite = serviceInstance.getPairedSite();
        } catch (RemoteSiteNotEnabled rsne) {
            isPaired = "No";
        }

        if (remoteSite != null) {
            isPaired = "Yes";
            if (remoteSite.getConnected()) {
                isConnected = "Yes";
            } else {
                isConnected = "No";
            }
            pairVcAddress = remoteSite.getVcUrl();
            pairName = remoteSite.getName();
        }

        // Each metric is addressed by a path of group and attribute name; the order of the adds
        // only sets the order of the returned list.
        final List<MetricData> resultList = new ArrayList<>();
        // Add the data to List of MetricData
        resultList.add(MetricsUtil.createData(isPaired, new String[]{RG_METRICS, RA_IS_PAIRED}));
        resultList.add(MetricsUtil.createData(pairName, new String[]{RG_METRICS, RA_PAIR_NAME}));
        resultList.add(MetricsUtil.createData(pairVcAddress, new String[]{RG_METRICS, RA_PAIR_VC_ADDRESS}));
        resultList.add(MetricsUtil.createData(isConnected, new String[]{RG_METRICS, RA_CONNECTED}));
        resultList.add(MetricsUtil.createData(_srmContextData.getSiteName(), new String[]{RG_METRICS, RA_NAME}));
        resultList.add(MetricsUtil.createData(groups, new String[]{RG_METRICS, RA_NUMBER_OF_GROUPS}));
        resultList.add(MetricsUtil.createData(plans, new String[]{RG_METRICS, RA_NUMBER_OF_PLANS}));
        resultList.add(MetricsUtil.createData(recoveryVms, new String[]{RG_METRICS, RA_NUMBER_OF_RECOVERY_VMS}));
        resultList.add(MetricsUtil.createData(localVcAddress, new String[]{RG_METRICS, RA_VC_ADDRESS}));
        resultList.add(MetricsUtil.createData(arrayManagerCount, new String[]{RG_METRICS, RA_NUMBER_OF_AMS}));

        // Names of protected VMs found in no recovery plan, joined by single spaces; when there
        // are none the value is "None". For VMs "a" and "b" the loop builds "a b " and trim gives
        // "a b". The order follows HashMap iteration, not the order in which the context returned
        // the VMs.
        String vms = NONE;
        final Collection<ProtectionGroup.ProtectedVm> vMsNotInPlan = getVMsNotInPlan();
        if (!vMsNotInPlan.isEmpty()) {
            vms = "";
        }
        for(ProtectionGroup.ProtectedVm vm : vMsNotInPlan) {
            vms = vms.concat(vm.vmName + " ");
        }
        resultList.add(MetricsUtil.createData(vms.trim(), new String[]{RG_METRICS, RA_UNPROTECTED_VMS}));

        // Without license info every string metric reports "None" and every number reports
        // Integer.MAX_VALUE. A license whose expiry days is null keeps MAX_VALUE for that one
        // metric only, while its other fields are read as given.
        String editionKey = NONE;
        Integer expiryDays = Integer.MAX_VALUE;
        String productName = NONE;
        String productVersion = NONE;
        Integer totalCapacityOfTheLicense = Integer.MAX_VALUE;
        Integer unitsCurrentlyUsedInThisAsset = Integer.MAX_VALUE;
        String costUnit  = NONE;

        final LicenseInfo licenseInfo = _srmContextData.getLicenseInfo();
        if (licenseInfo != null) {
            editionKey = licenseInfo.getEditionKey();

            final Integer expiryDaysInLicense = licenseInfo.getExpiryDays();
            if (expiryDaysInLicense != null) {
                expiryDays = expiryDaysInLicense;
            }

            productName = licenseInfo.getProductName();
            productVersion = licenseInfo.getProductVersion();
            totalCapacityOfTheLicense = licenseInfo.getTotal();
            unitsCurrentlyUsedInThisAsset = licenseInfo.getUsed();

            // Matching is by case-sensitive suffix, with "vm" checked first; a cost unit ending in
            // neither suffix keeps "None".
            final String licenseCostUnit = licenseInfo.getCostUnit();
            if (licenseCostUnit.endsWith(VM)) {
                costUnit = VM_LABEL;

            } else if (licenseCostUnit.endsWith(CPU_CORE)) {
                costUnit = CPU_CORE_LABEL;
            }
        }

        resultList.add(MetricsUtil.createData(editionKey, new String[]{RG_METRICS, RA_EDITION_KEY}));
        resultList.add(MetricsUtil.createData(expiryDays.intValue(), new String[]{RG_METRICS, RA_EXPIRY_DAYS}));
        resultList.add(MetricsUtil.createData(productName, new String[]{RG_METRICS, RA_PRODUCT_NAME}));
        resultList.add(MetricsUtil.createData(productVersion, new String[]{RG_METRICS, RA_PRODUCT_VERSION}));
        resultList.add(MetricsUtil.createData(totalCapacityOfTheLicense.intValue(),
                new String[]{RG_METRICS, RA_TOTAL_LICENSE_CAPACITY}));
        resultList.add(MetricsUtil.createData(unitsCurrentlyUsedInThisAsset.intValue(),
                new String[]{RG_METRICS, RA_USED_LICENSE_UNITS}));
        resultList.add(MetricsUtil.createData(costUnit, new String[]{RG_METRICS, RA_COST_UNIT}));

        // Version and build are reported exactly as the context returns them.
        resultList.add(MetricsUtil.createData(_srmContextData.getVersion(), new String[]{RG_METRICS, RA_VERSION}));
        resultList.add(MetricsUtil.createData(_srmContextData.getBuild(), new String[]{RG_METRICS, RA_BUILD}));

        return resultList;
    }

    @Override
    public List<ResourceInterface> getChildResources() {
        // Children are added in a fixed order: groups and plans from their reference arrays, then
        // recovery VMs, then whatever the two root folder resources return, then array managers.
        final List<ResourceInterface> children = new ArrayList<ResourceInterface>();
        final ManagedObjectReference[] protectionGroupsMoRefs = _srmContextData.getProtectionGroupsMoRefs();

        // As in getMetricData, a null reference array adds no children.
        if (protectionGroupsMoRefs != null) {
            for (final ManagedObjectReference pgMoRef : protectionGroupsMoRefs) {
                final ProtectionGroupResource pgResource = new ProtectionGroupResource(_adapterKind, _srmContextData, pgMoRef);
                children.add(pgResource);
            }
        }

        final ManagedObjectReference[] recoveryPlansMoRefs = _srmContextData.getRecoveryPlansMoRefs();
        if (recoveryPlansMoRefs != null) {
            for (final ManagedObjectReference rpMoRef : recoveryPlansMoRefs) {
                final RecoveryPlanResource rpResource = new RecoveryPlanResource(_adapterKind, _srmContextData, rpMoRef);
                children.add(rpResource);
            }
        }

        // Every recovery plan VM becomes its own child resource, so the number added here matches
        // the recovery VM count reported in getMetricData.
        final Collection<ProtectionGroup.ProtectedVm> recoveryPlanVMs = _srmContextData.getRecoveryPlanVMs();
        for (final ProtectionGroup.ProtectedVm recoveryPlanVm : recoveryPlanVMs) {
            final RecoveryVmResource recoveryVmResource = new RecoveryVmResource(_adapterKind, _srmContextData, recoveryPlanVm);
            children.add(recoveryVmResource);
        }

        // The root folders are wrapped in folder resources only to collect their children. The
        // folder resources themselves are not added, and null is passed as their last constructor
        // argument.
        final ProtectionGroupFolder pgFolder = _srmContextData.getProtectionGroupRootFolder();
        final List<ResourceInterface> pgFolderChildResources =
                new ProtectionGroupFolderResource(_adapterKind, _srmContextData, pgFolder._getRef(), null).getChildResources();
        children.addAll(pgFolderChildResources);

        final RecoveryPlanFolder rpFolder = _srmContextData.getRecoveryPlanRootFolder();
        final List<ResourceInterface> rpFolderChildResources =
                new RecoveryPlanFolderResource(_adapterKind, _srmContextData, rpFolder._getRef(), null).getChildResources();
        children.addAll(rpFolderChildResources);

        final Collection<ArrayManager> arrayManagers = _srmContextData.getArrayManagers();
        // Each array manager is paired with the list of replicated array pairs stored under its
        // own reference; a manager with no entry receives null from Map.get.
        final Map<ManagedObjectReference, List<ReplicatedArrayPair>> amRefToReplicatedArrayPairs
                = _srmContextData.getAmRefToReplicatedArrayPairs();
        for (ArrayManager am : arrayManagers) {
            children.add(new ArrayManagerResource(_adapterKind, _srmContextData, am, amRefToReplicatedArrayPairs.get(am._getRef())));
        }

        return children;
    }

    /**
     * Returns the protected VMs whose key matches no recovery plan VM. A key joins the VM
     * reference value, its server GUID and this site's UUID. The UUID is the same for every VM
     * here, so only the first two parts tell entries apart. Two protected VMs with the same key
     * collapse to the one put last.
     */
    private Collection<ProtectionGroup.ProtectedVm> getVMsNotInPlan(){
        final Map<String, ProtectionGroup.ProtectedVm> allVms = new HashMap<String, ProtectionGroup.ProtectedVm>();

        final Collection<ProtectionGroup.ProtectedVm> protectedVms = _srmContextData.getProtectedVMs();
        for (final ProtectionGroup.ProtectedVm protectedVm : protectedVms) {
            final ManagedObjectReference vm = protectedVm.getVm();
            final String key = vm.getValue() + vm.getServerGuid() + _srmContextData.getSiteUuid();
            allVms.put(key, protectedVm);
        }

        //Remove all vms that are in the plan.
        final Collection<ProtectionGroup.ProtectedVm> recoveryPlanVMs = _srmContextData.getRecoveryPlanVMs();
        // Plan VMs that were never in the protected list match no key and change nothing. The
        // result is the map's values view, not a copy.
        for (final ProtectionGroup.ProtectedVm planVm : recoveryPlanVMs) {
            final ManagedObjectReference vm = planVm.getVm();
            final String key = vm.getValue() + vm.getServerGuid() + _srmContextData.getSiteUuid();
            if (allVms.containsKey(key)) {
                allVms.remove(key);
            }
        }

        //Here, allVms holds all the vms not in the plan.
        return allVms.values();
    }
}
