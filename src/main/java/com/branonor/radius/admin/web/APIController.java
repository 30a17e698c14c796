/*
 * Exposes REST operations under api/endpoint to list, fetch, add, edit and delete the IdP API
 * endpoints held by the IdPEndpointManager singleton, converting each endpoint to and from
 * IdpApiEndpointView. Reads only map the live list. Writes change that list in memory first and
 * then call ServerConfig.persistProperties. Errors from persisting become JSON bodies through
 * ResponseEntityBuilder: IllegalArgumentException becomes 400, and SACertificateException or
 * CloneNotSupportedException becomes 500.
 */
package com.branonor.radius.admin.web;

import com.branonor.radius.admin.web.entities.IdpApiEndpointView;
import com.branonor.radius.core.IPV4Hostname;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.IdPEndpointManager;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.server.exceptions.SACertificateException;

import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api")
public class APIController {

    private static final Logger logger = LoggerFactory.getLogger(APIController.class);

    /**
     * Every handler repeats the same CrossOrigin setting, so a new handler needs it too if it is
     * to be callable from that browser origin.
     */
    @CrossOrigin(origins = "http://localhost:3000")
    @GetMapping("/endpoint")
    public ResponseEntity listIdPEndpoints() {

        return ResponseEntity.ok(
            IdPEndpointManager.getInstance().getApiEndpoints().stream()
                .map(IdpApiEndpointView::new)
                .collect(Collectors.toList())
        );
    }

    @CrossOrigin(origins = "http://localhost:3000")
    @GetMapping("/endpoint/{id}")
    public ResponseEntity getIdPEndpoint(@PathVariable int id) {
        // This is a linear search over the live list, and an id with no match still returns 200,
        // with a null body.
        return ResponseEntity.ok(
            IdPEndpointManager.getInstance()
                .getApiEndpoints()
                .stream()
                .filter(e -> e.getId() == id)
                .map(IdpApiEndpointView::new)
                .findAny()
                .orElse(null)
        );
    }

    @CrossOrigin(origins = "http://localhost:3000")
    @DeleteMapping("/endpoint/{id}")
    public ResponseEntity deleteIdPEndpoint(@PathVariable int id) {

        // The in-memory removal is not undone if persisting throws. An unknown id removes nothing,
        // yet the call still persists and answers 200 with an empty body.
        IdPEndpointManager.getInstance().getApiEndpoints().removeIf(e -> e.getId() == id);

        try {
            getServerConfig().persistProperties();
        } catch (IllegalArgumentException e){
            return ResponseEntityBuilder.badRequest( e.getMessage());
        } catch (SACertificateException | CloneNotSupportedException e){
            return ResponseEntityBuilder.internalServer( e.getMessage());
        }

        return ResponseEntityBuilder.emptyAnswer();
    }

    @CrossOrigin(origins = "http://localhost:3000")
    @PostMapping("/endpoint")
    public ResponseEntity addIdPEndpoint(@RequestBody IdpApiEndpointView idpApiEndpointView) {
        // The view is converted before the try block, so an exception from toBusinessObject is not
        // turned into a 400 here.
        IdPAPIEndpoint idPAPIEndpoint = idpApiEndpointView.toBusinessObject();

        try {
            // The endpoint joins the live list first, persistProperties then writes the
            // configuration out, and the response echoes the stored object through a fresh view.
            IdPEndpointManager.getInstance().getApiEndpoints().add(idPAPIEndpoint);
            getServerConfig().persistProperties();
        } catch (IllegalArgumentException e){
            return ResponseEntityBuilder.badRequest( e.getMessage());
        } catch (SACertificateException | CloneNotSupportedException e){
            return ResponseEntityBuilder.internalServer( e.getMessage());
        }

        return ResponseEntity.ok(new IdpApiEndpointView(idPAPIEndpoint));
    }

    @CrossOrigin(origins = "http://localhost:3000")
    @PutMapping("/endpoint")
    public ResponseEntity editIdPEndpoint(@RequestBody IdpApiEndpointView idpApiEndpointView) {
        try {
            // Ids are matched with equals, so the view must carry an id. A view whose id matches
            // no endpoint falls through to the empty 200 answer at the end.
            Optional<IdPAPIEndpoint> optionalIdPAPIEndpoint = IdPEndpointManager.getInstance().getApiEndpoints().stream()
                    .filter(e -> e.getId().equals(idpApiEndpointView.getId())).findAny();

            if (optionalIdPAPIEndpoint.isPresent()) {
                String backupAddress = idpApiEndpointView.getBackupAddress();
                IdPAPIEndpoint idPAPIEndpoint = optionalIdPAPIEndpoint.get();
                // Fields are overwritten one by one on the stored object. If one throws
                // IllegalArgumentException, the ones already set stay changed and the catch
                // answers 400.
                idPAPIEndpoint.setAddress(new IPV4Hostname(idpApiEndpointView.getAddress()));
                if (backupAddress.isEmpty()) {
                    idPAPIEndpoint.setBackupAddress(null);
                } else {
                    idPAPIEndpoint.setBackupAddress(new IPV4Hostname(backupAddress));
                }
                idPAPIEndpoint.setRealm(idpApiEndpointView.getRealm());
                idPAPIEndpoint.setAppId(idpApiEndpointView.getAppId());
                idPAPIEndpoint.setAppKey(idpApiEndpointView.getAppKey());
                idPAPIEndpoint.setEnabled(idpApiEndpointView.isEnabled());

                getServerConfig().persistProperties();
                return ResponseEntity.ok(new IdpApiEndpointView(idPAPIEndpoint));
            }
        } catch (IllegalArgumentException e){
            return ResponseEntityBuilder.badRequest( e.getMessage());
        } catch (SACertificateException | CloneNotSupportedException e){
            return ResponseEntityBuilder.internalServer( e.getMessage());
        }

        return ResponseEntityBuilder.emptyAnswer();
    }

    /**
     * Public accessor for the ServerConfig singleton, used by every write handler to persist.
     */
    public ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }
}
