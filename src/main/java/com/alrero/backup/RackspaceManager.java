/*
 * Adds a Rackspace login to the OpenStack manager. The login authenticates against an identity
 * service and takes the region from the access info, or from the token's default region if none is
 * set. It then checks that the region has a known storage endpoint and creates the container named
 * by topDir if it is not listed. login sets the inherited session, storageService and loggedIn
 * fields, which getToken and getStorageService read later. getToken logs in when no session exists
 * yet.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.InvalidCredentialException;
import com.ixdaria.afc.cloud.InvalidLocationException;
import com.ixdaria.afc.cloud.RackspaceAccessInfo;
import com.ixdaria.afc.cloud.RackspaceLocation;
import com.ixdaria.afc.cloud.restclient.IdentitySession;
import com.ixdaria.afc.cloud.restclient.OpenStackStorageService;
import com.ixdaria.afc.cloud.restclient.RackspaceStorageService;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.TokenResponse;
import com.ixdaria.afc.cloud.restclient.entity.openstack.ContainerEntity;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;

import lombok.SneakyThrows;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * <b>This class manages operations related to specific Rackspace server.</b>
 * 
 */
public final class RackspaceManager extends OpenStackManager {

    private RackspaceLocation location;

    public RackspaceManager(RackspaceAccessInfo accessInfo, File cacheFolder, FileCacheFactory cacheFactory, CloudSettings settings, CloseableSink closeables) throws CloudException {
        // The top directory from the access info becomes the container name used by the parent
        // class.
        super(accessInfo, cacheFolder, cacheFactory, settings, closeables, accessInfo.getTopDir());
    }

    /**
     * {@inheritDoc}
     */
    @SneakyThrows
    @Override
    public String login() {
        String methodName = "RackspaceManager.login";
        String logTag = "[" + methodName + "] ";

        try {
            // The identity service is a setting, so that a run can be pointed at a local server.
            String identityUrl = System.getProperty("com.ixdaria.afc.cloud.rackspace.identityUrl", "https://identity.api.rackspacecloud.com/v2.0/tokens");
            // The URL comes from a system property with a built-in default. @SneakyThrows lets
            // checked errors such as a malformed URL escape without a throws clause.
            IdentitySession identitySession = new IdentitySession(accessInfo, new URL(identityUrl));
            session = identitySession;
            // loggedIn stays false until the container check has passed, so any failure along the
            // way leaves it false.
            loggedIn = false;
            RackspaceStorageService service = new RackspaceStorageService(identitySession, accessInfo);
            storageService = service;
            // The token response also carries the default region used when the access info names
            // none.
            final TokenResponse tokenResponse = service.authenticate();
            String defaultLocation = tokenResponse.getDefaultRegion();

            // Retrieve location from accessInfo
            String location = accessInfo.getLocation();
            // With no configured location, the token's default region is used and logged when
            // infoEnabled is set.
            if (location == null) {
                if (infoEnabled) {
                    System.out.println(logTag + "Default location is selected: " + defaultLocation);
                }
                location = defaultLocation;
            }
            // Set the location
            this.location = null;
            // location is cleared before parsing, so a failed parse leaves it null rather than
            // holding an earlier value.
            try {
                this.location = RackspaceLocation.parse(location);

            } catch (Exception e) {
                if (debugEnabled) {
                    e.printStackTrace();
                }
                // Any parse failure is reported with the raw location string.
                throw new InvalidLocationException(accessInfo, location, e);
            }

            // Only the presence of an endpoint is checked. For example, a region code ORD passes,
            // while a code missing from StorageEndpoints raises InvalidLocationException.
            String endpoint = StorageEndpoints.getEndpoint(this.location.getCode());
            if (endpoint == null) {
                throw new InvalidLocationException(accessInfo, this.location.getCode());
            }
            service.setLocation(this.location);

            // Validate container
            String containerValidated = null;
            // Every container is scanned, and names must match topDir exactly, including case.
            for (ContainerEntity container : (List<ContainerEntity>) service.listContainers()) {
                if (container.getName().equals(topDir)) {
                    containerValidated = container.getName();
                }
            }
            if (containerValidated == null) {
                // Create the container if it does not exist
                service.createContainer(topDir);
            }

            loggedIn = true;
            return ("Login successfully, Username: " + accessInfo.getUsername());

        } catch (RestClientException e) {
            // A REST failure is reported as invalid credentials.
            if (debugEnabled) {
                e.printStackTrace();
            }

            throw new InvalidCredentialException(accessInfo, e);
        }

    }

    public String getToken() {
        if (session == null) {
            // login replaces the null session with an IdentitySession, so the cast below then
            // holds.
            this.login();

        } else if (!(session instanceof IdentitySession)) {
            // Any other session type yields no token.
            return null;
        }

        return ((IdentitySession) session).getAccessToken();
    }

    /**
     * Get the accessInfo information.
     * 
     * @return The accessInfo information.
     */
    @Override
    public IAccessInfo getAccessInfo() {
        return accessInfo;
    }

    /*
     * (non-Javadoc)
     * @see com.ixdaria.afc.cloud.CloudManager#cleanupService()
     */
    @Override
    protected void cleanupService() {
        super.cleanupService();
    }

    @Override
    protected OpenStackStorageService getStorageService() {
        // Returns null unless login stored a RackspaceStorageService, and the folder iterator
        // treats null as nothing to list.
        if (storageService instanceof RackspaceStorageService) {
            return (RackspaceStorageService) storageService;
        }
        return null;
    }

}
