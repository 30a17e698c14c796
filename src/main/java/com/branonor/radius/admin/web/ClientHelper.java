/*
 * Pairs an endpoint id with its URL and builds a combined list of enabled IdP API endpoints
 * followed by enabled CIAM endpoints, storing ids through IDPojo's setId.
 */
package com.branonor.radius.admin.web;

import com.branonor.radius.core.CIAMEndpoint;
import com.branonor.radius.core.CIAMEndpointManager;
import com.branonor.radius.core.IDPojo;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.IdPEndpointManager;

import java.util.ArrayList;
import java.util.List;

public class ClientHelper extends IDPojo {
    private String url;

    public ClientHelper() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ClientHelper(int endpointId, String url) {
        this.setId(endpointId);
        this.url = url;
    }

    /**
     * Builds a new list on each call from the two managers' enabled lists, with IdP entries first
     * and CIAM entries after; it reads no state of this instance.
     */
    public List<ClientHelper> getAllEndpoints() {
        List<ClientHelper> result = new ArrayList<>();

        for(IdPAPIEndpoint e : IdPEndpointManager.getInstance().getEnabledApiEndpoints()) {
            result.add(
                new ClientHelper(
                    e.getId(),
                    e.getUrl()
                )
            );
        }

        for(CIAMEndpoint e : CIAMEndpointManager.getInstance().getEnabledCiamEndpoints()) {
            result.add(
                new ClientHelper(
                    e.getId(),
                    e.getUrl()
                )
            );
        }

        return result;
    }

    /**
     * Classifies by id alone: any id below 2000, including zero and negative ids, counts as IdP.
     */
    public Boolean isIdpEndpoint(int id) {
        return id < 2000;
    }
}
