/*
 * Static helpers that build Spring ResponseEntity objects whose JSON body is an APIError with the
 * same HTTP status as the response. When the caller gives only the error detail, the overloads
 * fill in a default message: "validation errors" for 400 and a generic text for 500.
 */
package com.branonor.radius.admin.web;

import com.branonor.radius.admin.web.entities.APIError;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public abstract class ResponseEntityBuilder {

    private APIError of(HttpStatus statusRequest, String message, String error) {
        return new APIError(statusRequest, message, error);
    }

    private static APIError badRequestError(String message, String error) {
        return new APIError(HttpStatus.BAD_REQUEST, message, error);
    }

    private static APIError internalServerError(String message, String error) {
        return new APIError(HttpStatus.INTERNAL_SERVER_ERROR, message, error);
    }

    /**
     * Uses the exception's localized message as the APIError message and its plain message as the
     * error, so both come from the exception.
     */
    public static ResponseEntity badRequest(Exception e){
        return ResponseEntity.badRequest().body(badRequestError(e.getLocalizedMessage(), e.getMessage()));
    }

    public static ResponseEntity badRequest(String error){
        return badRequest("validation errors", error);
    }

    public static ResponseEntity badRequest(String message, String error){
        return ResponseEntity.badRequest().body(badRequestError(message, error));
    }

    public static ResponseEntity internalServer(String error){
        return internalServer("Ops! Something went wrong" , error);
    }

    public static ResponseEntity internalServer(String message, String error){
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(internalServerError(message, error));
    }

    public static ResponseEntity customErrorServer(HttpStatus httpStatus, String message, String error){
        // The status is chosen by the caller, and the body carries the same status.
        return ResponseEntity.status(httpStatus).body(new APIError(httpStatus, message, error));
    }

    /**
     * Success with no body, returned by the controller's delete and by an edit that matches no
     * endpoint.
     */
    public static ResponseEntity emptyAnswer(){
        return ResponseEntity.ok(null);
    }
}
