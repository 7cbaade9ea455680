/*
 * Converts between JSON objects in a keyed value layout and model objects: server responses, rule
 * sets with their filters, actions and geometries, check-in and check-out notifications, and
 * outgoing requests. Each encoded object holds a class name under "c" and, under "d", a "v" array
 * of values and a "k" array of field names matched by index; a collection is instead a wrapper
 * whose "d" is a plain array of encoded objects. Decoding enters through a dispatcher such as
 * parseResponse, parseFilter, parseAction, parseGeometry or parseNotification, which picks a
 * parser by class-name suffix, and parsers recurse into nested objects. An object carrying an "r"
 * key is cached in a map shared by every parse call on the instance, so later objects with the
 * same key resolve to the instance already built. Encoding starts at encodeRequest, and both
 * directions log most failures to an error list and to Android's log rather than throwing them.
 */
package au.com.melmeren.point.net.engine;

import android.util.Log;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.action.ApplicationNotificationAction;
import au.com.melmeren.application.model.action.MessageAction;
import au.com.melmeren.application.model.action.SoundAction;
import au.com.melmeren.application.model.action.UrlAction;
import au.com.melmeren.application.model.action.VibrationAction;
import au.com.melmeren.application.model.action.ZoneCheckInOutAction;
import au.com.melmeren.application.model.action.notification.CheckInNotification;
import au.com.melmeren.application.model.action.notification.CheckOutNotification;
import au.com.melmeren.application.model.action.notification.Notification;
import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconType;
import au.com.melmeren.application.model.device.DeviceConfiguration;
import au.com.melmeren.application.model.device.Orientation;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.geo.PositionSample;
import au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry;
import au.com.melmeren.application.model.rule.entry.BeaconEntry;
import au.com.melmeren.application.model.rule.criterion.FenceEntry;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Location;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.rules.model.action.Action;
import au.com.melmeren.rules.model.rule.group.BearingRule;
import au.com.melmeren.rules.model.rule.group.TimeWindowRule;
import au.com.melmeren.rule.group.CompositeRule;
import au.com.melmeren.rule.group.Operator;
import au.com.melmeren.rules.model.rule.group.IntervalTimeRule;
import au.com.melmeren.rule.group.OrderedTimeRule;
import au.com.melmeren.rule.group.ProportionTimeRule;
import au.com.melmeren.rules.model.rule.group.SpeedRule;
import au.com.melmeren.rules.model.rule.group.ScheduleRule;
import au.com.melmeren.rule.Rule;
import au.com.melmeren.rules.model.rule.RuleSet;
import au.com.melmeren.rules.model.zone.RuleBeacon;
import au.com.melmeren.time.Moment;
import au.com.melmeren.schedule.window.TimeWindow;
import au.com.melmeren.time.TimeOfDay;
import au.com.melmeren.time.model.range.DateRange;
import au.com.melmeren.time.model.range.TimeOfDayRange;
import au.com.melmeren.transport.model.request.Request;
import au.com.melmeren.transport.model.response.Response;
import au.com.melmeren.util.Version;
import au.com.melmeren.web.api.model.authentication.AuthenticationErrorResponse;
import au.com.melmeren.web.api.model.authentication.AuthenticationRequest;
import au.com.melmeren.web.api.model.authentication.AuthenticationSuccessResponse;
import au.com.melmeren.web.api.model.authentication.credentials.DeviceCredentials;
import au.com.melmeren.web.api.model.failure.GenericFailureResponse;
import au.com.melmeren.web.api.model.log.DataLogRequest;
import au.com.melmeren.web.api.model.log.DataLogSuccessResponse;
import au.com.melmeren.web.api.model.notification.DispatchNotificationRequest;
import au.com.melmeren.web.api.model.notification.DispatchNotificationResponse;
import au.com.melmeren.web.api.model.rules.ClientData;
import au.com.melmeren.web.api.model.rules.RuleResponse;
import au.com.melmeren.web.api.model.rules.RulesRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convert to/from Telegraph protocol objects to native Android objects.
 */
class TelegraphJsonCodec {

	// keys of the Telegraph object layout
	private static final String KEY_OBJECT_C = "c";
	/**
	 * Besides these three, the layout uses "r" for the reference key read by storeReference,
	 * hasReference and getReference, and request roots also get "p" and "o" from
	 * appendTelegraphHeader. Decoders test "c" with endsWith on a dot-prefixed simple name, so the
	 * package part is free but the simple name must match whole: "x.CalendarDateRange" does not
	 * end with ".DateRange", because the character before "DateRange" there is "r", not a dot.
	 */
	private static final String KEY_OBJECT_D = "d";
	/**
	 * The value at index i of "v" pairs with the name at index i of "k". Every object parser loops
	 * over the length of "v" and reads "k" at the same index, so a "k" shorter than "v" throws
	 * inside the loop and stops decoding at that pair, while extra names at the end of "k" are
	 * never read.
	 */
	private static final String KEY_OBJECT_V = "v";
	private static final String KEY_OBJECT_K = "k";
	
	// handling of (de)serialization references
	private Map<String, Object> references = new HashMap<String, Object>();
	
	// various encoding/decoding errors
	private ArrayList<String> errors = new ArrayList<String>();
	
    /**
     * Parse given JSON object into a corresponding object representing the Telegraph object
     * </br></br>
     * All parsing works similarly by following steps:
     * </br>- check JSON object 'c' matches
     * </br>- ex. "za.com.bluedot.whatever.AnObjectYouWant"
     * </br>- get JSON object 'd' and go over it
     * </br>- see JSON object 'k' and 'v' as pairs 
     * </br>- ex. 'v': [42], 'k': ["answer"]
     * </br>- handle each pair depending on key - ex. "answer" -> 42
     * </br>- stuff values inside the to-be-returned object depending key literally
     * </br>
     * @param jsonObject Relevant Telegraph JSON object
     * @return The corresponding object built using the Telegraph JSON object
     */

	/**
	 * Parse a domain representation of DateRangeFilter from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public IntervalTimeRule parseDateRangeFilter(JSONObject jsonObject) {
		 
		 // Builds an IntervalTimeRule from a DateRangeFilter object. Every object parser in this
		 // class follows the same steps: return the cached instance when the "r" key was already
		 // seen, otherwise create and register an empty result, check the class suffix, then apply
		 // each key/value pair. Unknown keys are skipped, and a repeated key overwrites the
		 // earlier value because pairs are applied in index order.
		 if(hasReference(jsonObject)) {
			// The cast sits outside the try block. If this "r" key was registered for an object of
			// another type, the ClassCastException leaves this method; when a parent parser made
			// the call, the parent's catch takes it and ends the parent's loop.
			return (IntervalTimeRule) getReference(jsonObject);
		 }
		 
		 IntervalTimeRule result = new IntervalTimeRule();
		 // Registering before any field is read lets a nested object that points back here through
		 // the same "r" key receive this instance while it is still being filled. It also means
		 // that a result whose class check fails below stays cached, empty, under its key.
		 storeReference(result, jsonObject);

		 try {
			// Throwing here sends control to the catch, so a mismatched object comes back with
			// only its constructor defaults and none of its pairs are read.
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".DateRangeFilter")) {
				throw new JSONException("wrong class; expected .DateRangeFilter");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

			for (int i = 0; i < v.length(); i++) {

				String key = k.getString(i);

            	if(key.equals("id")) {
            		// asString returns null for anything that is not a JSON string, so a numeric
            		// or null id clears the field instead of failing the parse.
            		result.setId(asString(v.get(i)));
            	} else if(key.equals("description")) {
            		result.setDescription(asString(v.get(i)));
            	} else if(key.equals("name")) {
            		result.setName(asString(v.get(i)));
            	} else if(key.equals("dateRange")) {
            		// getJSONObject throws on a JSON null or any non-object value, which ends the
            		// loop through the catch and leaves every later key unset.
            		result.setDateRange(parseDateRange(v.getJSONObject(i)));
            	}
            }
		} catch (Exception ex) {
			// Any exception from the class check, the layout reads or a nested parser lands here.
			// The log line names the failing step and includes the whole input object, and the
			// partly filled result is still returned and stays cached.
			logError("getDateRangeFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }
	 
	/**
	 * Parse a domain representation of TimeOfDayRangeFilter from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public ScheduleRule parseTimeOfDayRangeFilter(JSONObject jsonObject) {
		 
		 // Follows the same steps as parseDateRangeFilter and produces a ScheduleRule from a
		 // TimeOfDayRangeFilter object.
		 if(hasReference(jsonObject)) {
			return (ScheduleRule) getReference(jsonObject);
		 }
		 
		 ScheduleRule result = new ScheduleRule();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".TimeOfDayRangeFilter")) {
				throw new JSONException("wrong class; expected .TimeOfDayRangeFilter");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	String key = k.getString(i);
            	
            	if(key.equals("id")) {
            		result.setId(asString(v.get(i)));
            	} else if(key.equals("description")) {
            		result.setDescription(asString(v.get(i)));
            	} else if(key.equals("name")) {
            		result.setName(asString(v.get(i)));
            	} else if(key.equals("timeOfDayRange")) {
            		// parseTimeOfDayRange reads and fills the same reference map, so a range
            		// shared by two filters through one "r" key is decoded once and both rules
            		// hold the same instance.
            		result.setTimeOfDayRange(parseTimeOfDayRange(v.getJSONObject(i)));
            	}
            	
            }
		} catch (Exception ex) {
			logError("getTimeOfDayRangeFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }
	 
	 /**
	  * Parse JSON string representing a LineString object
	  * NOTE - start/end points are parsed only to register their references, they are not set on the result
	  * @param jsonObject
	  * @return
	  */public LineString parseLineString(JSONObject jsonObject) {
		 
		 // Produces a LineString. parseGeometry also routes ".LineString" objects here, so line
		 // strings can appear anywhere a geometry is expected.
		 if(hasReference(jsonObject)) {
			return (LineString) getReference(jsonObject);
		 }
		 
		 LineString result = new LineString();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".LineString")) {
				throw new JSONException("wrong class; expected .LineString");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	String key = k.getString(i);
            	
            	if(key.equals("vertices")) {
            		ArrayList<Point> vertices = new ArrayList<Point>();
	                // A list field is not itself a key/value object: its value is a wrapper whose
	                // "d" is a plain array of encoded points, and the wrapper's own "c" is never
	                // checked. An element that is not a JSON object throws, so setVertices is not
	                // reached and the loop over keys ends.
	                JSONArray vertArray = v.getJSONObject(i).getJSONArray(KEY_OBJECT_D);
	                for(int j = 0; j < vertArray.length(); j++) {
	                	Point vertex = parsePoint(vertArray.getJSONObject(j));
	                	vertices.add(vertex);
	                }
		            result.setVertices(vertices);
            	} else if(key.equals("start")) {
            		parsePoint(v.getJSONObject(i));
            	} else if(key.equals("end")) {
            		parsePoint(v.getJSONObject(i));
            	}
            }
		} catch (Exception ex) {
			logError("getLineStringFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }
	 
     /**
	  * Parse JSON string representing a Response object
	  * @param jsonObject
	  * @return
	  */public Response parseResponse(JSONObject jsonObject) {
		 
		 // Chooses the response parser from the class suffix. It registers nothing itself; the
		 // chosen parser repeats the reference check and does the registration. An unrecognised
		 // class, or a failure before a parser is chosen, leaves the result null.
		 if(hasReference(jsonObject)) {
			return (Response) getReference(jsonObject);
		 }

		 Response result = null;
		 
		 try {
			String clazzName = jsonObject.getString(KEY_OBJECT_C);
			
			if(clazzName.endsWith(".AuthenticationSuccessResponse")) {
				result = parseAuthenticationSuccessResponse(jsonObject);
			} else if(clazzName.endsWith(".RulesResponse")) {
				result = parseRulesResponse(jsonObject);
			} else if(clazzName.endsWith(".DispatchNotificationResponse")) {
				result = parseDispatchNotificationResponse(jsonObject);
			} else if(clazzName.endsWith(".AuthenticationErrorResponse")) {
				result = parseAuthenticationErrorResponse(jsonObject);
			} else if (clazzName.endsWith(".DataLogSuccessResponse")) {
				result = parseDataLogSuccessResponse(jsonObject);
			} else if (clazzName.endsWith(".GenericFailureResponse")) {
				result = parseGenericFailureResponse(jsonObject);
			} else {
				// This exception only feeds the log message; the method still returns null to its
				// caller.
				throw new JSONException("unknown response " + clazzName);
			}

		} catch (Exception ex) {
			logError("getResponseFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		return result;
	 }

	/**
	 * Parse Response for DataLog from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */
	private Response parseDataLogSuccessResponse(JSONObject jsonObject) {

		// The cached object is cast to DataLogSuccessResponse and returned as the broader Response
		// type this method declares.
		if(hasReference(jsonObject)) {
			return (DataLogSuccessResponse) getReference(jsonObject);
		}

		DataLogSuccessResponse result = new DataLogSuccessResponse();
		storeReference(result, jsonObject);

        try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".DataLogSuccessResponse")) {
				throw new JSONException("wrong class; expected .DataLogSuccessResponse");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);
			
            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);

                if (key.equals("remoteDeviceDataLogEntries")) {
                    // remote device log entries are not read; the field is cleared
                	result.setRemoteDeviceDataLogEntries(null);
                }  else if (key.equals("version")) {
                	// parseVersion checks the full Version class name rather than a short suffix,
                	// so the version object must carry that exact ending.
                	result.setVersion(parseVersion(v.getJSONObject(i)));
                } 
            }
        }
		catch (Exception ex)
        {
			logError("getDataLogSuccessResponseFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
        }

		return result;

	}

	/**
	 * Parse GenericFailureResponse from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */
	public GenericFailureResponse parseGenericFailureResponse(JSONObject jsonObject) {

		// Follows the same steps as the other object parsers; reason is the only field here that
		// the other error response lacks.
		if(hasReference(jsonObject)) {
			return (GenericFailureResponse) getReference(jsonObject);
		}

		GenericFailureResponse result = new GenericFailureResponse();
		storeReference(result, jsonObject);

        try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".GenericFailureResponse")) {
				throw new JSONException("wrong class; expected .GenericFailureResponse");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {

                String key = k.getString(i);

                if (key.equals("description")) {
                    result.setDescription(asString(v.get(i)));
                } else if (key.equals("name")) {
                    result.setName(asString(v.get(i)));
                } else if (key.equals("reason")) {
                    result.setReason(asString(v.get(i)));
                }else if (key.equals("version")) {
                	result.setVersion(parseVersion(v.getJSONObject(i)));
                }

            }
        }
		catch (Exception ex)
        {
			logError("getGenericFailureResponseFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
        }

		return result;

	}

	/**
	 * Parse AuthenticationErrorResponse from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */
	public AuthenticationErrorResponse parseAuthenticationErrorResponse(JSONObject jsonObject) {
		
		// Reads description, name and version only; any other keys in the object are skipped.
		if(hasReference(jsonObject)) {
			return (AuthenticationErrorResponse) getReference(jsonObject);
		}
		
		AuthenticationErrorResponse result = new AuthenticationErrorResponse();
		storeReference(result, jsonObject);

        try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".AuthenticationErrorResponse")) {
				throw new JSONException("wrong class; expected .AuthenticationErrorResponse");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);

                if (key.equals("description")) {
                    result.setDescription(asString(v.get(i)));
                } else if (key.equals("name")) {
                    result.setName(asString(v.get(i)));
                }else if (key.equals("version")) {
                	result.setVersion(parseVersion(v.getJSONObject(i)));
                }

            }
        }
		catch (Exception ex)
        {
			logError("getAuthenticationErrorResponseFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
        }

		return result;
		
	}

	/**
	 * Parse Response for Dispatch Notification from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */
	public DispatchNotificationResponse parseDispatchNotificationResponse(JSONObject jsonObject) {
		
		if(hasReference(jsonObject)) {
			return (DispatchNotificationResponse) getReference(jsonObject);
		}
		
		DispatchNotificationResponse result = new DispatchNotificationResponse();
		storeReference(result, jsonObject);

        try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".DispatchNotificationResponse")) {
				throw new JSONException("wrong class; expected .DispatchNotificationResponse");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);
			
            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);

                if (key.equals("responseMessage")) {
                    result.setResponseMessage(asString(v.get(i)));
                } else if (key.equals("success")) {
                    // getBoolean throws on a value org.json cannot read as a boolean, which ends
                    // the loop, so a responseMessage or version placed after it stays unset.
                    result.setSuccess(v.getBoolean(i));
                } else if (key.equals("version")) {
                	result.setVersion(parseVersion(v.getJSONObject(i)));
                }

            }
        }
		catch (Exception ex)
        {
			logError("getDispatchNotificationResponseFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
        }

		return result;

	}

	/**
	 * Parse AuthenticationSuccessResponse from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public AuthenticationSuccessResponse parseAuthenticationSuccessResponse(JSONObject jsonObject) {
		 
		 // Follows the same steps as the other object parsers, reading message and version.
		 if(hasReference(jsonObject)) {
			return (AuthenticationSuccessResponse) getReference(jsonObject);
		 }
		 
		 AuthenticationSuccessResponse result = new AuthenticationSuccessResponse();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".AuthenticationSuccessResponse")) {
				throw new JSONException("wrong class; expected .AuthenticationSuccessResponse");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);

                if(key.equals("message")) {
                	result.setMessage(asString(v.get(i)));
                } else if(key.equals("version")) {
                	result.setVersion(parseVersion(v.getJSONObject(i)));
                }

            }
		} catch (Exception ex) {
			logError("getAuthenticationSuccessResponseFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse RulesResponse object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public RuleResponse parseRulesResponse(JSONObject jsonObject) {

	     if(hasReference(jsonObject)) {
		     return (RuleResponse) getReference(jsonObject);
	     }

	     RuleResponse result = new RuleResponse();
	     storeReference(result, jsonObject);
	     
	     try {
				if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".RulesResponse")) {
					throw new JSONException("wrong class; expected .RulesResponse");
				}

				JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
				JSONArray v = d.getJSONArray(KEY_OBJECT_V);
				JSONArray k = d.getJSONArray(KEY_OBJECT_K);

	            for (int i = 0; i < v.length(); i++) {
	            	
	            	String key = k.getString(i);

	                // rulesSet starts the descent through parseRuleSet, parseRule, parseFilter and
	                // parseAction, which builds the whole rule tree against the one shared
	                // reference map.
	                if(key.equals("rulesSet")) {
	                	result.setRulesSet(parseRuleSet(v.getJSONObject(i)));
	                } else if(key.equals("version")) {
	                	result.setVersion(parseVersion(v.getJSONObject(i)));
	                } else if(key.equals("configuration")){
		                 // configuration is the only field here that accepts a JSON null, which
		                 // leaves the configuration unset; a null rulesSet or version makes
		                 // getJSONObject throw and stops the loop.
		                 if(!v.isNull(i)) {
			                 DeviceConfiguration configuration = parseDeviceConfiguration(v.getJSONObject(i));
			                 result.setConfiguration(configuration);
		                 }
	                 }

	            }
			} catch (Exception ex) {
				logError("getRulesResponseFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
			}

	     return result;
	 }

	/**
	 * Reads device tuning values sent with a rules response. Float fields arrive as JSON numbers
	 * read as double and then narrowed, so 0.1 is stored as the nearest float, about
	 * 0.10000000149, and a value beyond float range becomes infinity. Keys without a branch here
	 * are ignored by this method.
	 */
	private DeviceConfiguration parseDeviceConfiguration(JSONObject jsonObject) {

		if(hasReference(jsonObject)) {
			return (DeviceConfiguration) getReference(jsonObject);
		}

		DeviceConfiguration configuration = new DeviceConfiguration();
		storeReference(configuration, jsonObject);

		try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".DeviceConfiguration")) {
				throw new JSONException("wrong class; expected .DeviceConfiguration");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

			for (int i = 0; i < v.length(); i++) {

				String key = k.getString(i);

				if(key.equals("beaconActivationCoefficient")) {
					configuration.setBeaconActivationCoefficient((float) v.getDouble(i));
				} else if(key.equals("beaconActivationDistance")) {
					configuration.setBeaconActivationDistance((float) v.getDouble(i));
				} else if(key.equals("beaconReevaluationDistance")) {
					configuration.setBeaconReevaluationDistance((float) v.getDouble(i));
				} else if(key.equals("checkoutDistanceAccuracy")) {
					configuration.setCheckoutDistanceAccuracy((float) v.getDouble(i));
				} else if(key.equals("checkoutTimeAccuracy")) {
					configuration.setCheckoutTimeAccuracy((float) v.getDouble(i));
				} else if(key.equals("endpointUrl")) {
					configuration.setEndpointUrl(asString(v.get(i)));
				} else if(key.equals("filteringEnabled")) {
					// Booleans use getBoolean, which throws on a value org.json cannot read as a
					// boolean and leaves every later key unset.
					configuration.setFilteringEnabled(v.getBoolean(i));
				} else if(key.equals("trackingOnGpsAccuracyThreshold")) {
					configuration.setTrackingOnGpsAccuracyThreshold((float) v.getDouble(i));
				} else if(key.equals("triggeringOnGpsAccuracyThreshold")) {
					configuration.setTriggeringOnGpsAccuracyThreshold((float) v.getDouble(i));
				} else if(key.equals("triggeringOnWifiAccuracyThreshold")) {
					configuration.setTriggeringOnWifiAccuracyThreshold((float) v.getDouble(i));
				} else if(key.equals("applicationLoggingEnabled")) {
					configuration.setApplicationLoggingEnabled(v.getBoolean(i));
				}
			}

		} catch (Exception ex) {
			logError("getDeviceConfigurationFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		return configuration;
	}

	/**
	 * Parse DateRange object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public DateRange parseDateRange(JSONObject jsonObject) {
		 
		 // Produces a DateRange. parseDateRangeFilter and the validDateRange field of parseRuleSet
		 // both come here, so one "r" key can make them share an instance.
		 if(hasReference(jsonObject)) {
			return (DateRange) getReference(jsonObject);
		 }
		 
		 DateRange result = new DateRange();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".DateRange")) {
				throw new JSONException("wrong class; expected .DateRange");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("interval")) {
                	// interval is stored exactly as read, as a double, with no conversion here.
                	result.setInterval(v.getDouble(i));
                } else if(key.equals("start")) {
                	// start is a millisecond count since the Unix epoch turned straight into a
                	// Date; 0 gives the epoch itself and a negative count gives a time before it.
                	result.setStart(new Date(v.getLong(i)));
                }

            }
		} catch (Exception ex) {
			logError("getDateRangeFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse Rule Set domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public RuleSet parseRuleSet(JSONObject jsonObject) {
	
		// Builds a rule set from its ID, validity date range, optional valid area and rules.
		// Parsing recurses from here into rules, filters, actions, geometries and beacons.
		if(hasReference(jsonObject)) {
			return (RuleSet) getReference(jsonObject);
		}
	
		RuleSet result = new RuleSet();
		storeReference(result, jsonObject);
		
		try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".RuleSet")) {
				throw new JSONException("wrong class; expected .RuleSet");
			}
			
			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);
			
            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                // Keys are case-sensitive: this parser and the action parsers look for "ID", while
                // the filter parsers look for "id".
                if(key.equals("ID")) {
                	result.setID(asString(v.get(i)));
                } else if(key.equals("validDateRange")) {
                	result.setValidDateRange(parseDateRange(v.getJSONObject(i)));
                } else if(key.equals("validArea")) {
                	// A JSON null valid area leaves the field unset; any other value goes to
                	// parseGeometry, which returns null for an unknown geometry class.
                	if(!v.isNull(i)) {
                		result.setValidArea(parseGeometry(v.getJSONObject(i)));
                	}
                } else if(key.equals("rules")) {
                	// A HashSet keeps no array order, and rules that compare equal under
                	// RuleBeacon's equals would collapse into one element.
                	HashSet<RuleBeacon> rules = new HashSet<RuleBeacon>();
	                JSONArray ruleArray = v.getJSONObject(i).getJSONArray(KEY_OBJECT_D);
	                for(int j = 0; j < ruleArray.length(); j++) {
	               		RuleBeacon rule = parseRule(ruleArray.getJSONObject(j));
	               		rules.add(rule);
	                }
                	result.setRules(rules);
                }
            	
            }
		} catch (Exception ex) {
			logError("getRuleSetFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}
		
		return result;
	}

	/**
	 * Parse Rule domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public RuleBeacon parseRule(JSONObject jsonObject) {
		 
		 // Builds a RuleBeacon from an object whose class ends with ".Rule"; its condition comes
		 // from "filter" and its actions from "actions".
		 if(hasReference(jsonObject)) {
			return (RuleBeacon) getReference(jsonObject);
		 }
		 
		 RuleBeacon result = new RuleBeacon();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".Rule")) {
				throw new JSONException("wrong class; expected .Rule");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);

                if(key.equals("name")) {
                	result.setName(asString(v.get(i)));
                } else if(key.equals("description")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("filter")) {
                	// parseFilter returns null when the filter class is unknown, and that null is
                	// set as the rule's condition.
                	result.setRule(parseFilter(v.getJSONObject(i)));
                } else if(key.equals("actions")) {
                	ArrayList<Action> actions = new ArrayList<Action>();
	                JSONArray actionArray = v.getJSONObject(i).getJSONArray(KEY_OBJECT_D);
	                for(int j = 0; j < actionArray.length(); j++) {
	               		// An action with an unrecognised class comes back null from parseAction
	               		// and is still added, so the list can hold nulls at the matching
	               		// positions.
	               		Action action = parseAction(actionArray.getJSONObject(j));
	               		actions.add(action);
	                }
	                result.setActions(actions);
                }

            }
		} catch (Exception ex) {
			logError("getRuleFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse ZoneCheckInOutAction domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public ZoneCheckInOutAction parseZoneCheckInOutAction(JSONObject jsonObject) {
		 
		 // Builds an action that checks a zone in or out; suppressRules is read only for its
		 // effect on the reference map.
		 if(hasReference(jsonObject)) {
			return (ZoneCheckInOutAction) getReference(jsonObject);
		 }
		 
		 ZoneCheckInOutAction result = new ZoneCheckInOutAction();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".ZoneCheckInOutAction")) {
				throw new JSONException("wrong class; expected .ZoneCheckInOutAction");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("checkOut")) {
                	result.setCheckOut(v.getBoolean(i));
                } else if(key.equals("notifyApplication")) {
                	result.setNotifyApplication(v.getBoolean(i));
                } else if(key.equals("suppressRules")) {
	                // the referenced rules are parsed only to register their references
                	try {
		                // This nested try contains failures in the suppressRules list, so a bad
		                // entry is logged and the remaining keys of the action are still read.
		                JSONArray ruleArray = v.getJSONObject(i).getJSONArray(KEY_OBJECT_D);
		                for(int j = 0; j < ruleArray.length(); j++) {
		               		parseRule(ruleArray.getJSONObject(j));
		                }
                	} catch(Exception ex) {
                		logError("getZoneCheckInOutActionFromJSON(): referenced HashSet: " + ex.toString() + "> " + jsonObject.toString());
                	}
                } else if(key.equals("suppressionSeconds")) {
                	// suppressionSeconds is kept as a double; a value org.json cannot read as a
                	// number throws and ends the loop.
                	result.setSuppressionSeconds(v.getDouble(i));
                } else if(key.equals("zoneId")) {
                	result.setZoneId(asString(v.get(i)));
                } else if(key.equals("zoneName")) {
                	result.setZoneName(asString(v.get(i)));
                } else if(key.equals("zoneDescription")) {
                	result.setZoneDescription(asString(v.get(i)));
                }

            }
		} catch (Exception ex) {
			logError("getZoneCheckInOutActionFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse Action object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Action parseAction(JSONObject jsonObject) {

		// Chooses the action parser by class suffix; the URL action arrives as ".URLAction" and is
		// built as UrlAction. An unknown class, or a failure before dispatch, gives null.
		if(hasReference(jsonObject)) {
			return (Action) getReference(jsonObject);
		}

		Action result = null;

		try {
			String clazzName = jsonObject.getString(KEY_OBJECT_C);
			if(clazzName.endsWith(".MessageAction")) {
				result = parseMessageAction(jsonObject);
			} else if(clazzName.endsWith(".SoundAction")) {
				result = parseSoundAction(jsonObject);
			} else if(clazzName.endsWith(".VibrationAction")) {
				result = parseVibrationAction(jsonObject);
			} else if(clazzName.endsWith(".URLAction")) {
				result = parseURLAction(jsonObject);
			} else if(clazzName.endsWith(".ZoneCheckInOutAction")) {
				result = parseZoneCheckInOutAction(jsonObject);
			} else if(clazzName.endsWith(".ApplicationNotificationAction")) {
				result = parseApplicationNotificationAction(jsonObject);
			} else {
				throw new JSONException("unknown action " + clazzName);
			}
		} catch (Exception ex) {
			logError("getActionFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		return result;
	}

	/**
	 * Parse VibrationAction domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public VibrationAction parseVibrationAction(JSONObject jsonObject) {

		 // Reads only the fields that the action parsers have in common: ID, description and
		 // actionName.
		 if(hasReference(jsonObject)) {
			return (VibrationAction) getReference(jsonObject);
		 }

		 VibrationAction result = new VibrationAction();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".VibrationAction")) {
				throw new JSONException("wrong class; expected .VibrationAction");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);

                if(key.equals("ID")) {
                	result.setID(asString(v.get(i)));
                } else if(key.equals("description")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("actionName")) {
                	result.setActionName(asString(v.get(i)));
                }

            }
		} catch (Exception ex) {
			logError("getVibrationActionFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse ApplicationNotificationAction domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public ApplicationNotificationAction parseApplicationNotificationAction(JSONObject jsonObject) {

		 if(hasReference(jsonObject)) {
			return (ApplicationNotificationAction) getReference(jsonObject);
		 }

		 ApplicationNotificationAction result = new ApplicationNotificationAction();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".ApplicationNotificationAction")) {
				throw new JSONException("wrong class; expected .ApplicationNotificationAction");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);

                if(key.equals("ID")) {
                	result.setID(asString(v.get(i)));
                } else if(key.equals("description")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("actionName")) {
                	result.setActionName(asString(v.get(i)));
                } else if(key.equals("customData")) {
                	// A JSON null leaves customData unset; any other value must be a wrapper whose
                	// "d" holds "k" and "v" arrays of string pairs.
                	if(!v.isNull(i)) {
                		try {
                			Map<String, String> customData = new HashMap<String, String>();
                			JSONObject customD = v.getJSONObject(i).getJSONObject(KEY_OBJECT_D);
                			JSONArray customV = customD.getJSONArray(KEY_OBJECT_V);
                			JSONArray customK = customD.getJSONArray(KEY_OBJECT_K);
                			// The loop runs over the length of customK; if customV is shorter,
                			// getString throws and the inner catch replaces the map with null. A
                			// repeated name keeps its last value because HashMap.put overwrites.
                			for(int j = 0 ; j < customK.length() ; j++) {
                				String keyName = customK.getString(j);
                				String keyValue = customV.getString(j);
                				customData.put(keyName, keyValue);
                			}
                			result.setCustomData(customData);
                		} catch (Exception ex) {
                			logError("getApplicationNotificationActionFromJSON():Customdata " + ex.toString() + "> " + jsonObject.toString());
                			// Clearing here means the action never carries a half-built map, and
                			// the outer loop continues with the remaining keys.
                			result.setCustomData(null);
                		}
                	}
                }

            }
		} catch (Exception ex) {
			logError("getApplicationNotificationActionFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse URLAction domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public UrlAction parseURLAction(JSONObject jsonObject) {

		 // Reads the common action fields plus url, each through asString.
		 if(hasReference(jsonObject)) {
			return (UrlAction) getReference(jsonObject);
		 }

		 UrlAction result = new UrlAction();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".URLAction")) {
				throw new JSONException("wrong class; expected .URLAction");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);

                if(key.equals("ID")) {
                	result.setID(asString(v.get(i)));
                } else if(key.equals("description")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("actionName")) {
                	result.setActionName(asString(v.get(i)));
                } else if(key.equals("url")) {
                	result.setUrl(asString(v.get(i)));
                }

            }
		} catch (Exception ex) {
			logError("getURLActionFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse SoundAction domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public SoundAction parseSoundAction(JSONObject jsonObject) {

		// Like the vibration action, reads only ID, description and actionName.
		if(hasReference(jsonObject)) {
			return (SoundAction) getReference(jsonObject);
		}

		SoundAction result = new SoundAction();
		storeReference(result, jsonObject);

		try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".SoundAction")) {
				throw new JSONException("wrong class; expected .SoundAction");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);

                if(key.equals("ID")) {
                	result.setID(asString(v.get(i)));
                } else if(key.equals("description")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("actionName")) {
                	result.setActionName(asString(v.get(i)));
                }

            }

		} catch (Exception ex) {
			logError("getSoundActionFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		return result;

	}

	/**
	 * Parse MessageAction domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public MessageAction parseMessageAction(JSONObject jsonObject) {

		 // Reads the common action fields plus title, iconUrl and message, each through asString.
		 if(hasReference(jsonObject)) {
			return (MessageAction) getReference(jsonObject);
		 }

		 MessageAction result = new MessageAction();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".MessageAction")) {
				throw new JSONException("wrong class; expected .MessageAction");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);

                if(key.equals("ID")) {
                	result.setID(asString(v.get(i)));
                } else if(key.equals("description")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("actionName")) {
                	result.setActionName(asString(v.get(i)));
                } else if(key.equals("title")) {
                	result.setTitle(asString(v.get(i)));
                } else if(key.equals("iconUrl")) {
                	result.setIconUrl(asString(v.get(i)));
                } else if(key.equals("message")) {
                	result.setMessage(asString(v.get(i)));
                }

            }
		} catch (Exception ex) {
			logError("getMessageActionFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse CompositeFilter object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public CompositeRule parseCompositeFilter(JSONObject jsonObject) {

	     // Builds a CompositeRule whose child rules are combined by an operator read from an
	     // integer code.
	     if(hasReference(jsonObject)) {
		     return (CompositeRule) getReference(jsonObject);
	     }

	     CompositeRule result = new CompositeRule();
	     storeReference(result, jsonObject);
	     
	     try {
				if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".CompositeFilter")) {
					throw new JSONException("wrong class; expected .CompositeFilter");
				}

				JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
				JSONArray v = d.getJSONArray(KEY_OBJECT_V);
				JSONArray k = d.getJSONArray(KEY_OBJECT_K);

	            for (int i = 0; i < v.length(); i++) {
	            	
	            	String key = k.getString(i);
	            	
	                if(key.equals("id")) {
	                	result.setId(asString(v.get(i)));
	                } else if(key.equals("description")) {
	                	result.setDescription(asString(v.get(i)));
	                } else if(key.equals("name")) {
	                	result.setName(asString(v.get(i)));
	                } else if(key.equals("operator")) {
	                	// toCompositeOperator maps 0 to 4 onto AND, OR, XOR, NAND and NOR, and any
	                	// other integer stores a null operator; for example 2 gives XOR.
	                	result.setOperator(toCompositeOperator(v.getInt(i)));
	                } else if(key.equals("filters")) {
	                	// Children go into a HashSet, so their array order is lost here, unlike in
	                	// the percentage and sequence parsers.
	                	Set<Rule> filters = new HashSet<Rule>();
		                JSONArray filterArray = v.getJSONObject(i).getJSONArray(KEY_OBJECT_D);
		                for(int j = 0; j < filterArray.length(); j++) {
		               		// Each child goes back through parseFilter, so composites can nest;
		               		// every nested composite adds one call level, and a child shared
		               		// through "r" is built only once.
		               		Rule filter = parseFilter(filterArray.getJSONObject(j));
		               		filters.add(filter);
		                }
		                result.setRules(filters);
	                }

	            }
			} catch (Exception ex) {
				logError("getCompositeFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
			}

	     return result;
	 }

	/**
	 * Parse PercentageCrossedFilter object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public ProportionTimeRule parsePercentageCrossedFilter(JSONObject jsonObject) {
	     
		 // Reads a PercentageCrossedFilter into a ProportionTimeRule: an id, a window length, a
		 // percentage and a list of child filters.
		 if(hasReference(jsonObject)) {
			return (ProportionTimeRule) getReference(jsonObject);
		 }
		 
		 ProportionTimeRule result = new ProportionTimeRule();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".PercentageCrossedFilter")) {
				throw new JSONException("wrong class; expected .PercentageCrossedFilter");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	String key = k.getString(i);
            	
                if(key.equals("id")) {
                	result.setId(asString(v.get(i)));
                } else if(key.equals("timeOutSeconds")) {
                	// The wire key timeOutSeconds is stored as the rule's window length, read as a
                	// long.
                	result.setWindowSeconds(v.getLong(i));
                } else if(key.equals("percentage")) {
                	result.setPercentage(v.getDouble(i));
                } else if(key.equals("description")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("name")) {
                	result.setName(asString(v.get(i)));
                } else if(key.equals("filters")) {
                	// The LinkedHashSet keeps children in their array order; a child shared
                	// through "r" is the same instance each time and is kept once.
                	HashSet<Rule> filters = new LinkedHashSet<Rule>();
	                JSONArray filterArray = v.getJSONObject(i).getJSONArray(KEY_OBJECT_D);
	                for(int j = 0; j < filterArray.length(); j++) {
	               		Rule filter = parseFilter(filterArray.getJSONObject(j));
	               		filters.add(filter);
	                }
	                result.setRules(filters);
                }
            	
            }
		} catch (Exception ex) {
			logError("getPercentageCrossedFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}
		 
		 return result;
	 }

	/**
	 * Parse BearingFilter object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public BearingRule parseBearingFilter(JSONObject jsonObject) {

		// Reads a bearing window as fromAngle and toAngle doubles, stored as given with no
		// normalising of the angles.
		if(hasReference(jsonObject)) {
			return (BearingRule) getReference(jsonObject);
		}

		BearingRule result = new BearingRule();
		storeReference(result, jsonObject);

		try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".BearingFilter")) {
				throw new JSONException("wrong class; expected .BearingFilter");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

			for (int i = 0; i < v.length(); i++) {
				String key = k.getString(i);

				if(key.equals("id")) {
					result.setId(asString(v.get(i)));
				} else if(key.equals("fromAngle")) {
					result.setFromAngle(v.getDouble(i));
				} else if(key.equals("toAngle")) {
					result.setToAngle(v.getDouble(i));
				} else if(key.equals("description")) {
					result.setDescription(asString(v.get(i)));
				} else if(key.equals("name")) {
					result.setName(asString(v.get(i)));
				}
			}

		} catch (Exception ex) {
			logError("getBearingFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		return result;

	}

	/**
	 * Parse SpeedFilter object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public SpeedRule parseSpeedFilter(JSONObject jsonObject) {

		// Reads minimum and maximum speed as doubles, stored as given.
		if(hasReference(jsonObject)) {
			return (SpeedRule) getReference(jsonObject);
		}

		SpeedRule result = new SpeedRule();
		storeReference(result, jsonObject);

		try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".SpeedFilter")) {
				throw new JSONException("wrong class; expected .SpeedFilter");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

			for (int i = 0; i < v.length(); i++) {
				String key = k.getString(i);

				if(key.equals("id")) {
					result.setId(asString(v.get(i)));
				} else if(key.equals("minimumSpeed")) {
					result.setMinimumSpeed(v.getDouble(i));
				} else if(key.equals("maximumSpeed")) {
					result.setMaximumSpeed(v.getDouble(i));
				} else if(key.equals("description")) {
					result.setDescription(asString(v.get(i)));
				} else if(key.equals("name")) {
					result.setName(asString(v.get(i)));
				}
			}

		} catch (Exception ex) {
			logError("getSpeedFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		return result;

	}

	/**
	 * Parse SequenceFilter object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public OrderedTimeRule parseSequenceFilter(JSONObject jsonObject) {

	     // Reads a SequenceFilter into an OrderedTimeRule using the same keys as
	     // parsePercentageCrossedFilter.
	     if(hasReference(jsonObject)) {
		     return (OrderedTimeRule) getReference(jsonObject);
	     }

		OrderedTimeRule result = new OrderedTimeRule();
	     storeReference(result, jsonObject);
	     
	     try {
				if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".SequenceFilter")) {
					throw new JSONException("wrong class; expected .SequenceFilter");
				}

				JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
				JSONArray v = d.getJSONArray(KEY_OBJECT_V);
				JSONArray k = d.getJSONArray(KEY_OBJECT_K);

	            for (int i = 0; i < v.length(); i++) {
	            	String key = k.getString(i);
	            	
	                if(key.equals("id")) {
	                	result.setId(asString(v.get(i)));
	                } else if(key.equals("timeOutSeconds")) {
	                	result.setWindowSeconds(v.getLong(i));
	                } else if(key.equals("percentage")) {
	                	result.setPercentage(v.getDouble(i));
	                } else if(key.equals("description")) {
	                	result.setDescription(asString(v.get(i)));
	                } else if(key.equals("name")) {
	                	result.setName(asString(v.get(i)));
	                } else if(key.equals("filters")) {
	                	// Array order is kept by the LinkedHashSet, so the child rules reach
	                	// setRules in the order the server listed them.
	                	HashSet<Rule> filters = new LinkedHashSet<Rule>();
		                JSONArray filterArray = v.getJSONObject(i).getJSONArray(KEY_OBJECT_D);
		                for(int j = 0; j < filterArray.length(); j++) {
		               		Rule filter = parseFilter(filterArray.getJSONObject(j));
		               		filters.add(filter);
		                }
		                result.setRules(filters);
	                }
	            	
	            }
			} catch (Exception ex) {
				logError("getSequenceFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
			}
	     
	     return result;
	 }

	/**
	 * Parse Filter object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Rule parseFilter(JSONObject jsonObject) {
		 
		 // Chooses the filter parser by class suffix. An unknown filter class, or any failure
		 // before dispatch, gives null.
		 if(hasReference(jsonObject)) {
			return (Rule) getReference(jsonObject);
		 }

		 Rule result = null;

		 try {
			String clazzName = jsonObject.getString(KEY_OBJECT_C);
			// Because every suffix here begins with a dot and contains no other dot, at most one
			// branch can match a given class name, so the order of these tests does not change the
			// result.
			if(clazzName.endsWith(".FenceFilter")) {
				result = parseFenceFilter(jsonObject);
			} else if(clazzName.endsWith(".BeaconFilter")) {
				result = parseBeaconFilter(jsonObject);
			} else if(clazzName.endsWith(".PercentageCrossedFilter")) {
				result = parsePercentageCrossedFilter(jsonObject);
			} else if(clazzName.endsWith(".CompositeFilter")) {
				result = parseCompositeFilter(jsonObject);
			} else if(clazzName.endsWith(".TimeOfDayRangeFilter")) {
				result = parseTimeOfDayRangeFilter(jsonObject);
			} else if(clazzName.endsWith(".DateRangeFilter")) {
				result = parseDateRangeFilter(jsonObject);
			} else if(clazzName.endsWith(".CalendarDateRangeFilter")) {
				result = parseCalendarDateRangeFilter(jsonObject);
			} else if(clazzName.endsWith(".SequenceFilter")) {
				result = parseSequenceFilter(jsonObject);
			} else if(clazzName.endsWith(".BearingFilter")) {
				result = parseBearingFilter(jsonObject);
			} else if(clazzName.endsWith(".SpeedFilter")) {
				result = parseSpeedFilter(jsonObject);
			} else {
				throw new JSONException("unknown filter " + clazzName);
			}
		 } catch (Exception ex) {
			 logError("getFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		 }

		 return result;
	 }

	/**
	 * Parse FenceFilter domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public FenceEntry parseFenceFilter(JSONObject jsonObject) {
	 
		 // Builds a FenceEntry whose fence is decoded by parseFence; a fence shared through "r"
		 // across several filters is decoded once.
		 if(hasReference(jsonObject)) {
			return (FenceEntry) getReference(jsonObject);
		 }
		 
		 FenceEntry result = new FenceEntry();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".FenceFilter")) {
				throw new JSONException("wrong class; expected .FenceFilter");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("id")) {
                	result.setId(asString(v.get(i)));
                } else if(key.equals("fence")) {
                	result.setFence(parseFence(v.getJSONObject(i)));
                } else if(key.equals("description")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("name")) {
                	result.setName(asString(v.get(i)));
                }
            	
            }
		} catch (Exception ex) {
			logError("getFenceFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse Fence object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Fence parseFence(JSONObject jsonObject) {
		 
		 if(hasReference(jsonObject)) {
			return (Fence) getReference(jsonObject);
		 }
		 
		 Fence result = new Fence();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".Fence")) {
				throw new JSONException("wrong class; expected .Fence");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("color")) {
                	result.setColor(asString(v.get(i)));
                } else if(key.equals("decription")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("name")) {
                	result.setName(asString(v.get(i)));
                } else if(key.equals("ID")) {
                	result.setID(asString(v.get(i)));
                } else if(key.equals("applicationId")) {
                	result.setApplicationId(asString(v.get(i)));
                } else if(key.equals("geometry")) {
                	// parseGeometry returns null for an unknown geometry class, and that null is
                	// stored as the fence's geometry.
                	result.setGeometry(parseGeometry(v.getJSONObject(i)));
                } else if(key.equals("accuracy")) {
                	// A JSON null accuracy leaves the fence's own default; toFenceAccuracy maps 0
                	// to Low and every other integer, including 1, to High.
                	if(!v.isNull(i)) {
                		result.setAccuracy(toFenceAccuracy(v.getInt(i)));
                	}
                }

            }
		} catch (Exception ex) {
			logError("getFenceFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse Geometry object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Geometry parseGeometry(JSONObject jsonObject) {
		 
		 // Chooses among polygon, circle, bounding box and line string by class suffix; any other
		 // class gives null.
		 if(hasReference(jsonObject)) {
			return (Geometry) getReference(jsonObject);
		 }

		 Geometry result = null;
		 
		 try {
			String clazzName = jsonObject.getString(KEY_OBJECT_C);
			if(clazzName.endsWith(".Polygon")) {
				result = parsePolygon(jsonObject);
			} else if(clazzName.endsWith(".Circle")) {
				result = parseCircle(jsonObject);
			} else if(clazzName.endsWith(".BoundingBox")) {
				result = parseBoundingBox(jsonObject);
			} else if(clazzName.endsWith(".LineString")) {
				result = parseLineString(jsonObject);
			} else {
				throw new JSONException("unknown geometry " + clazzName);
			}
		 } catch (Exception ex) {
			 logError("getGeometryFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		 }

		 return result;
	 }

	/**
	 * Parse BoundingBox object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public BoundingBox parseBoundingBox(JSONObject jsonObject) {
		 
		 if(hasReference(jsonObject)) {
			return (BoundingBox) getReference(jsonObject);
		 }
		 
		 BoundingBox result = new BoundingBox();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".BoundingBox")) {
				throw new JSONException("wrong class; expected .BoundingBox");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("northEast")) {
                	// Corners come from parsePoint, which catches its own read failures and
                	// returns a partly filled Point instead of throwing.
                	result.setNorthEast(parsePoint(v.getJSONObject(i)));
                } else if(key.equals("southWest")) {
                	result.setSouthWest(parsePoint(v.getJSONObject(i)));
                }
            	
            }
		} catch (Exception ex) {
			logError("getBoundingBoxFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse Circle object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Circle parseCircle(JSONObject jsonObject) {
		 
		 if(hasReference(jsonObject)) {
			return (Circle) getReference(jsonObject);
		 }
		 
		 Circle result = new Circle();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".Circle")) {
				throw new JSONException("wrong class; expected .Circle");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("center")) {
                	result.setCenter(parsePoint(v.getJSONObject(i)));
                } else if(key.equals("radius")) {
                	// radius is stored as read, as a double.
                	result.setRadius(v.getDouble(i));
                }
            	
            }
		} catch (Exception ex) {
			logError("getCircleFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse Polygon object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Polygon parsePolygon(JSONObject jsonObject) {
		 
		 if(hasReference(jsonObject)) {
			return (Polygon) getReference(jsonObject);
		 }
		 
		 Polygon result = new Polygon();
		 storeReference(result, jsonObject);

		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".Polygon")) {
				throw new JSONException("wrong class; expected .Polygon");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("vertices")) {
	                // Vertices keep their array order in an ArrayList, read from the list
	                // wrapper's "d" array.
	                ArrayList<Point> vertices = new ArrayList<Point>();
	                JSONArray vertArray = v.getJSONObject(i).getJSONArray(KEY_OBJECT_D);
	                for(int j = 0; j < vertArray.length(); j++) {
	                	Point vertex = parsePoint(vertArray.getJSONObject(j));
	                	vertices.add(vertex);
	                }
		            result.setVertices(vertices);
                } 
            	
            }
		} catch (Exception ex) {
			logError("getPolygonFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse BeaconFilter object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public BeaconEntry parseBeaconFilter(JSONObject jsonObject) {
		     
		 // Builds a BeaconEntry from a proximity code and a beacon decoded by parseBeacon.
		 if(hasReference(jsonObject)) {
			return (BeaconEntry) getReference(jsonObject);
		 }
		 
		 BeaconEntry result = new BeaconEntry();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".BeaconFilter")) {
				throw new JSONException("wrong class; expected .BeaconFilter");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("id")) {
                	result.setId(asString(v.get(i)));
                } else if(key.equals("proximity")) {
                	// toProximity maps 1, 2 and 3 to Immediate, Near and Far, and every other
                	// integer, including 0, to Unknown. Unlike the check-in parser, a JSON null
                	// here makes getInt throw and ends the loop.
                	result.setProximity(toProximity(v.getInt(i)));
                } else if(key.equals("description")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("name")) {
                	result.setName(asString(v.get(i)));
                } else if(key.equals("beacon")) {
                	result.setBeacon(parseBeacon(v.getJSONObject(i)));
                }
            	
            }
		} catch (Exception ex) {
			logError("getBeaconFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse TimeOfDayRange object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public TimeOfDayRange parseTimeOfDayRange(JSONObject jsonObject) {
		 
		 // Builds a TimeOfDayRange from a start TimeOfDay and an interval stored as a double.
		 if(hasReference(jsonObject)) {
			return (TimeOfDayRange) getReference(jsonObject);
		 }

		 TimeOfDayRange result = new TimeOfDayRange();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".TimeOfDayRange")) {
				throw new JSONException("wrong class; expected .TimeOfDayRange");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {

            	String key = k.getString(i);
            	
                if(key.equals("interval")) {
                	result.setInterval(v.getDouble(i));
                } else if(key.equals("start")) {
                	result.setStart(parseTimeOfDay(v.getJSONObject(i)));
                }

            }
		} catch (Exception ex) {
			logError("getTimeOfDayRangeFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse CalendarDate object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Moment parseCalendarDate(JSONObject jsonObject) {
		 
		 // Builds a Moment from day, month and year integers, stored as given with no calendar
		 // arithmetic here.
		 if(hasReference(jsonObject)) {
			return (Moment) getReference(jsonObject);
		 }

		 Moment result = new Moment();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".CalendarDate")) {
				throw new JSONException("wrong class; expected .CalendarDate");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {

            	String key = k.getString(i);

                if(key.equals("day")) {
                    result.setDay(v.getInt(i));
                } else if(key.equals("year")) {
                    result.setYear(v.getInt(i));
                } else if(key.equals("month")) {
                    result.setMonth(v.getInt(i));
                }
            }
		} catch (Exception ex) {
			logError("getCalendarDateFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse CalendarDateRange domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public TimeWindow parseCalendarDateRange(JSONObject jsonObject) {

		// Builds a TimeWindow from a calendar-date start and an interval; unlike parseDateRange,
		// the interval is read with getInt.
		if(hasReference(jsonObject)) {
			return (TimeWindow) getReference(jsonObject);
		}

		TimeWindow result = new TimeWindow();
		storeReference(result, jsonObject);

		try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".CalendarDateRange")) {
				throw new JSONException("wrong class; expected .CalendarDateRange");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

			for (int i = 0; i < v.length(); i++) {

				String key = k.getString(i);

				if(key.equals("interval")) {
					result.setInterval(v.getInt(i));
				} else if(key.equals("start")) {
					result.setStart(parseCalendarDate(v.getJSONObject(i)));
				}

			}
		} catch (Exception ex) {
			logError("getCalendarDateRangeFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		return result;
	}


	/**
	 * Parse CalendarDateRangeFilter domain object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public TimeWindowRule parseCalendarDateRangeFilter(JSONObject jsonObject) {

		// Builds a TimeWindowRule from a CalendarDateRangeFilter object; parseFilter routes
		// ".CalendarDateRangeFilter" here.
		if(hasReference(jsonObject)) {
			return (TimeWindowRule) getReference(jsonObject);
		}

		TimeWindowRule result = new TimeWindowRule();
		storeReference(result, jsonObject);

		try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".CalendarDateRangeFilter")) {
				throw new JSONException("wrong class; expected .CalendarDateRangeFilter");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

			for (int i = 0; i < v.length(); i++) {

				String key = k.getString(i);

				if(key.equals("id")) {
					result.setId(asString(v.get(i)));
				} else if(key.equals("description")) {
					result.setDescription(asString(v.get(i)));
				} else if(key.equals("name")) {
					result.setName(asString(v.get(i)));
				} else if(key.equals("calendarDateRange")) {
					result.setTimeWindow(parseCalendarDateRange(v.getJSONObject(i)));
				}

			}
		} catch (Exception ex) {
			logError("getCalendarDateRangeFilterFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		return result;
	}

	/**
	 * Parse Beacon object from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Beacon parseBeacon(JSONObject jsonObject) {
		 
		 // Builds a Beacon. Integer fields use getInt, type goes through toBeaconType, and
		 // proximityUuid goes through UUID.fromString.
		 if(hasReference(jsonObject)) {
			return (Beacon) getReference(jsonObject);
		 }
		 
		 Beacon result = new Beacon();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".Beacon")) {
				throw new JSONException("wrong class; expected .Beacon");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("range")) {
                	result.setRange(v.getInt(i));
                } else if(key.equals("status")) {
                	result.setStatus(asString(v.get(i)));
                } else if(key.equals("location")) {
                	result.setLocation(parseLocation(v.getJSONObject(i)));
                } else if(key.equals("minor")) {
                	result.setMinor(v.getInt(i));
                } else if(key.equals("txPower")) {
                	result.setTxPower(v.getInt(i));
                } else if(key.equals("macAddress")) {
                	result.setMacAddress(asString(v.get(i)));
                } else if(key.equals("type")) {
                	// toBeaconType maps 0, 1 and 2 to IOS, Android and Both; any other code stores
                	// null.
                	result.setType(toBeaconType(v.getInt(i)));
                } else if(key.equals("private")) {
                	result.setPrivate(v.getBoolean(i));
                } else if(key.equals("description")) {
                	result.setDescription(asString(v.get(i)));
                } else if(key.equals("name")) {
                	result.setName(asString(v.get(i)));
                } else if(key.equals("ID")) {
                	result.setID(asString(v.get(i)));
                } else if(key.equals("proximityUuid")) {
                	String uuidString = asString(v.get(i));
                	// A missing, non-string or empty UUID leaves the field unset. A malformed one
                	// makes UUID.fromString throw IllegalArgumentException, which the outer catch
                	// takes, leaving every later key unset.
                	if(uuidString != null && uuidString.length() > 0) {
                		result.setProximityUuid(UUID.fromString(uuidString));
                	}
                } else if(key.equals("major")) {
                	result.setMajor(v.getInt(i));
                }
            	
            }
		} catch (Exception ex) {
			logError("getBeaconFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse a domain representation of Location from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Location parseLocation(JSONObject jsonObject) {
		 
		 // Builds a Location from a point plus altitude and two accuracy numbers.
		 if(hasReference(jsonObject)) {
			return (Location) getReference(jsonObject);
		 }
		 
		 Location result = new Location();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".Location")) {
				throw new JSONException("wrong class; expected .Location");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("point")) {
                	result.setPoint(parsePoint(v.getJSONObject(i)));
                } else if(key.equals("altitude")) {
                	// altitude is narrowed to float here, while the two accuracy values stay
                	// double.
                	result.setAltitude((float)v.getDouble(i));
                } else if(key.equals("accuracy")) {
                	result.setAccuracy(v.getDouble(i));
                } else if(key.equals("altitudeAccuracy")) {
                	result.setAltitudeAccuracy(v.getDouble(i));
                }

            }
		} catch (Exception ex) {
			logError("getLocationFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse a domain representation of TimeOfDay from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public TimeOfDay parseTimeOfDay(JSONObject jsonObject) {
		 
		 // Builds a TimeOfDay; the wire keys hour, minute and seconds feed setHours, setMinutes
		 // and setSeconds, stored as given.
		 if(hasReference(jsonObject)) {
			return (TimeOfDay) getReference(jsonObject);
		 }
		 
		 TimeOfDay result = new TimeOfDay();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".TimeOfDay")) {
				throw new JSONException("wrong class; expected .TimeOfDay");
			}
			
			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("hour")) {
                	result.setHours(v.getInt(i));
                } else if(key.equals("minute")) {
                	result.setMinutes(v.getInt(i));
                } else if(key.equals("seconds")) {
                	result.setSeconds(v.getInt(i));
                }
            	
            }
			
		} catch (Exception ex) {
			logError("getTimeOfDayFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}
		 
		 return result;
	 }

	/**
	 * Parse a domain representation of Point from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Point parsePoint(JSONObject jsonObject) {
		 
		 // Builds a Point from latitude and longitude doubles. encodePoint writes the same two
		 // keys and a class name ending in ".Point", so a point survives an encode and decode
		 // round trip.
		 if(hasReference(jsonObject)) {
			return (Point) getReference(jsonObject);
		 }
		 
		 Point result = new Point();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".Point")) {
				throw new JSONException("wrong class; expected .Point");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("latitude")) {
                	result.setLatitude(v.getDouble(i));
                } else if(key.equals("longitude")) {
                	result.setLongitude(v.getDouble(i));
                } 
            	
            }
		} catch (Exception ex) {
			logError("getPointFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse domain representation of check-in notification from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public CheckInNotification parseCheckInNotification(JSONObject jsonObject) {
		 
		 // Builds a CheckInNotification, the decoding side of encodeCheckInNotification. Both use
		 // the same field names, but sdkVersion has no branch here, so it is dropped on decoding.
		 if(hasReference(jsonObject)) {
			return (CheckInNotification) getReference(jsonObject);
		 }

		 CheckInNotification result = new CheckInNotification();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".CheckInNotification")) {
				throw new JSONException("wrong class; expected .CheckInNotification");
			}
			
			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("deviceInterfaceOrientation")) {
                	result.setDeviceInterfaceOrientation(asString(v.get(i)));
                } else if(key.equals("ruleId")) {
                	result.setRuleId(asString(v.get(i)));
                } else if(key.equals("deviceType")) {
                	result.setDeviceType(asString(v.get(i)));
                } else if(key.equals("beaconId")) {
                	result.setBeaconId(asString(v.get(i)));
                } else if(key.equals("beaconName")) {
                	result.setBeaconName(asString(v.get(i)));
                } else if(key.equals("devicePhysicalOrientation")) {
                	// devicePhysicalOrientation and proximity accept a JSON null, which
                	// encodeCheckInNotification writes when the notification has none.
                	if(!v.isNull(i)) {
                		result.setDevicePhysicalOrientation(parseOrientation(v.getJSONObject(i)));
                	}
                } else if(key.equals("os")) {
                	result.setOs(asString(v.get(i)));
                } else if(key.equals("positionSample")) {
                	// positionSample has no null check, so a JSON null there throws and ends the
                	// loop, leaving later keys unset.
                	result.setPositionSample(parsePositionSample(v.getJSONObject(i)));
                } else if(key.equals("applicationBundleId")) {
                	result.setApplicationBundleId(asString(v.get(i)));
                } else if(key.equals("fenceId")) {
                	result.setFenceId(asString(v.get(i)));
                } else if(key.equals("fenceName")) {
                	result.setFenceName(asString(v.get(i)));
                } else if(key.equals("speed")) {
                	result.setSpeed((float)v.getDouble(i));
                } else if(key.equals("zoneName")) {
                	result.setZoneName(asString(v.get(i)));
                } else if(key.equals("zoneId")) {
                	result.setZoneId(asString(v.get(i)));
                } else if(key.equals("bluedotId")) {
                	result.setBluedotId(asString(v.get(i)));
                } else if(key.equals("osVersion")) {
                	result.setOsVersion(asString(v.get(i)));
                } else if(key.equals("creationDate")) {
                	// creationDate arrives as epoch milliseconds and becomes a new Date.
                	result.setCreationDate(new Date(v.getLong(i)));
                } else if(key.equals("proximity")) {
                	if(!v.isNull(i)) {
                		result.setProximity(toProximity(v.getInt(i)));
                	}
                } else if(key.equals("applicationId")) {
                	result.setApplicationId(asString(v.get(i)));
                } else if(key.equals("checkInNotificationId")) {
                	result.setCheckInNotificationId(asString(v.get(i)));
                } else if(key.equals("appBuildVersion")) {
                	result.setAppBuildVersion(asString(v.get(i)));
                }
            	
            }
		} catch (Exception ex) {
			logError("getCheckInNotificationFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}
		 
		 return result;
	 }

	/**
	 * Parse domain representation of check-out notification from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public CheckOutNotification parseCheckOutNotification(JSONObject jsonObject) {
		 
		 // Builds a CheckOutNotification from the three fields encodeCheckOutNotification writes;
		 // both times are epoch milliseconds.
		 if(hasReference(jsonObject)) {
			return (CheckOutNotification) getReference(jsonObject);
		 }
		 
		 CheckOutNotification result = new CheckOutNotification();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".CheckOutNotification")) {
				throw new JSONException("wrong class; expected .CheckOutNotification");
			}
			
			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("checkInNotificationId")) {
                	result.setCheckInNotificationId(asString(v.get(i)));
                } else if(key.equals("checkOutTime")) {
                	result.setCheckOutTime(new Date(v.getLong(i)));
                } else if(key.equals("creationDate")) {
                	result.setCreationDate(new Date(v.getLong(i)));
                }
            	
            }
		} catch (Exception ex) {
			logError("getCheckOutNotificationFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}
		 
		 return result;
	 }

	/**
	 * Parse domain representation of check in or check out notification from the network JSON
	 * @param jsonObject
	 * @return
	 */public Notification parseNotification(JSONObject jsonObject) {
		
		// Chooses between the check-in and check-out parsers by class suffix; any other class
		// gives null.
		if(hasReference(jsonObject)) {
			return (Notification) getReference(jsonObject);
		}

		Notification result = null;
		
		try {
			String clazzName = jsonObject.getString(KEY_OBJECT_C);
			if(clazzName.endsWith(".CheckInNotification")) {
				result = parseCheckInNotification(jsonObject);
			} else if(clazzName.endsWith(".CheckOutNotification")) {
				result = parseCheckOutNotification(jsonObject);
			} else {
				throw new JSONException("unknown action " + clazzName);
			}
		} catch (Exception ex) {
			logError("getNotificationFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}
		
		return result;
		
	}

	/**
	 * Parse an object representing PositionSample from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public PositionSample parsePositionSample(JSONObject jsonObject) {
		 
		 // Builds a PositionSample; bearing and positionAccuracy are narrowed to float and time is
		 // epoch milliseconds.
		 if(hasReference(jsonObject)) {
			return (PositionSample) getReference(jsonObject);
		 }
		 
		 PositionSample result = new PositionSample();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".PositionSample")) {
				throw new JSONException("wrong class; expected .PositionSample");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("bearing")) {
                	result.setBearing((float)v.getDouble(i));
                } else if(key.equals("location")) {
                	result.setLocation(parseLocation(v.getJSONObject(i)));
                } else if(key.equals("positionAccuracy")) {
                	result.setPositionAccuracy((float)v.getDouble(i));
                } else if(key.equals("time")) {
                	result.setTime(new Date(v.getLong(i)));
                }
            	
            }
		} catch (Exception ex) {
			logError("getPositionSampleFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		 return result;
	 }

	/**
	 * Parse an object representing Orientation from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Orientation parseOrientation(JSONObject jsonObject) {

		// Builds an Orientation from azimuth, pitch and roll, each narrowed to float.
		// encodeOrientation writes the same keys in another order, which does not matter because
		// fields are matched by name.
		if(hasReference(jsonObject)) {
			return (Orientation) getReference(jsonObject);
		}

		Orientation result = new Orientation();
		storeReference(result, jsonObject);

		try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith(".Orientation")) {
				throw new JSONException("wrong class; expected .Orientation");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {

            	String key = k.getString(i);

                if(key.equals("azimuth")) {
                	result.setAzimuth((float)v.getDouble(i));
                } else if(key.equals("pitch")) {
                	result.setPitch((float)v.getDouble(i));
                } else if(key.equals("roll")) {
                	result.setRoll((float)v.getDouble(i));
                } 

            }

		} catch (Exception ex) {
			logError("getOrientationFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}

		return result;

	}

    /** 
     * Return given java.lang.Object as java.lang.String if casting is possible
     * 
     * @param value
     * @return String if given Object can be cast into String otherwise null
     */
	private String asString(Object value) {
		String result = null;
		
		// Uses instanceof rather than a cast, so numbers, booleans, nested objects and
		// JSONObject.NULL all give null instead of a ClassCastException; for example a value 42
		// gives null, not "42".
		if(value instanceof String) {
			result = (String) value;
		}
		
		return result;
	}
	
    /**
     * Convert Telegraph protocol Proximity value into corresponding domain object
     * @param proximity Telegraph protocol defined proximity
     * @return Domain object
     */
    private Proximity toProximity(int proximity) {
        // Starts from Unknown so codes outside 0 to 3 also map to Unknown; for example 5 gives
        // Unknown. proximityToInt is the reverse mapping used when encoding.
        Proximity result = Proximity.Unknown;

        switch (proximity) {
        	case 0: result =  Proximity.Unknown; break;
            case 1: result = Proximity.Immediate; break;
            case 2: result = Proximity.Near; break;
            case 3: result = Proximity.Far; break;
        }

        return result;
    }
	
    /**
     * Convert Telegraph protocol FenceAccuracy value into corresponding domain object
     * @param accuracy Telegraph protocol defined FenceAccuracy
     * @return Domain object
     */
    private Fence.Accuracy toFenceAccuracy(int accuracy) {
    	// Starts from High, so only 0 gives Low; 1, 7 and -1 all give High.
    	Fence.Accuracy result = Fence.Accuracy.High;

        switch (accuracy) {
        	case 0: result =  Fence.Accuracy.Low; break;
            case 1: result = Fence.Accuracy.High; break;
        }

        return result;
    }

	/**
	 * Parse Telegraph protocol BeaconType enum value into domain object
	 * @param type
	 * @return
	 */
    private BeaconType toBeaconType(int type) {
    	// Starts from null, so an unknown code such as 3 stores no beacon type rather than a
    	// default.
    	BeaconType result = null;
    	
    	switch(type) {
    		case 0: result = BeaconType.IOS; break;
    		case 1: result = BeaconType.Android; break;
    		case 2: result = BeaconType.Both; break;
    		default: break;
    	}
    	
    	return result;
    }

	/**
	 * Parse Telegraph protocol CompositeOperator enum value into domain object
	 * @param operator Telegraph protocol defined CompositeOperator
	 * @return Domain object
	 */
	private Operator toCompositeOperator(int operator) {
    	// Starts from null, so a code outside 0 to 4, such as 5, stores a null operator on the
    	// composite rule.
    	Operator result = null;
    	
    	switch (operator) {
	    	case 0: result = Operator.AND; break;
	    	case 1: result = Operator.OR; break;
	    	case 2: result = Operator.XOR; break;
	    	case 3: result = Operator.NAND; break;
	    	case 4: result = Operator.NOR; break;
    	}
    	
    	return result;
    }
	
	/**
	 * Parse an object representing Version from telegraph protocol JSON
	 * @param jsonObject
	 * @return
	 */public Version parseVersion(JSONObject jsonObject) {
		 
		 // Builds a Version from major, minor and revision integers. This is the only parser that
		 // checks the full class name instead of a dotted simple name; encodeVersion writes
		 // exactly that name, so encoded versions pass the check.
		 if(hasReference(jsonObject)) {
			return (Version) getReference(jsonObject);
		 }

		 Version result = new Version();
		 storeReference(result, jsonObject);
		 
		 try {
			if(!jsonObject.getString(KEY_OBJECT_C).endsWith("au.com.melmeren.util.Version")) {
				throw new JSONException("wrong class; expected au.com.melmeren.util.Version");
			}

			JSONObject d = jsonObject.getJSONObject(KEY_OBJECT_D);
			JSONArray v = d.getJSONArray(KEY_OBJECT_V);
			JSONArray k = d.getJSONArray(KEY_OBJECT_K);

            for (int i = 0; i < v.length(); i++) {
            	
            	String key = k.getString(i);
            	
                if(key.equals("revision")) {
                	result.setRevision(v.getInt(i));
                } else if(key.equals("major")) {
                	result.setMajor(v.getInt(i));
                } else if(key.equals("minor")) {
                	result.setMinor(v.getInt(i));
                }
            	
            }
		} catch (Exception ex) {
			logError("getVersionFromJSON(): " + ex.toString() + "> " + jsonObject.toString());
		}
		 
		 return result;
	 }

    /**
     * Encode geopoint into JSON string in order to send to server
     * @param point
     * @return JSON string
     */public JSONObject encodePoint(Point point) {
     // Encoders build the layout the parsers read: values and names go into "v" and "k" in
     // matching order, those arrays go under "d", and the class name under "c" is written last. No
     // encoder writes an "r" key, so nothing they produce is cached on decoding.
     JSONObject result = new JSONObject();
     JSONObject o = new JSONObject();
     JSONArray v = new JSONArray();
     JSONArray k = new JSONArray();

     try {
         // JSONArray.put(double) throws JSONException for NaN or infinity; such a point is caught
         // below and comes back as an empty object, because "d" and "c" are only attached after
         // every value is in.
         v.put(point.getLatitude());
         k.put("latitude");
         v.put(point.getLongitude());
         k.put("longitude");
         o.put(KEY_OBJECT_V, v);
         o.put(KEY_OBJECT_K, k);
         result.put(KEY_OBJECT_D, o);
         result.put(KEY_OBJECT_C, "au.com.melmeren.model.geo.Point");
     } catch (Exception e) {
         // A null point fails on getLatitude and also comes back as an empty object, since the
         // exception is caught here instead of reaching encodeLocation.
         logError("getJSONForPoint(): " + e.toString());
     }

     return result;
 }

    /**
     * Encode device credentials into JSON string in order to send to server
     * @param credentials
     * @return JSON string
     */public JSONObject encodeDeviceCredentials(DeviceCredentials credentials) {
        // Writes the four credential fields in a fixed order; a null value still takes its slot,
        // so names and values stay aligned by index.
        JSONObject result = new JSONObject();
        JSONObject o = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();

        try {
        	v.put(credentials.getUserName());
        	k.put("userName");
        	v.put(credentials.getPlatformName());
        	k.put("platformName");
        	v.put(credentials.getPackageName());
        	k.put("packageName");
        	v.put(credentials.getApiKey());
        	k.put("apiKey");
            o.put(KEY_OBJECT_V, v);
            o.put(KEY_OBJECT_K, k);
            result.put(KEY_OBJECT_D, o);
            result.put(KEY_OBJECT_C, "au.com.melmeren.web.api.model.authentication.credentials.DeviceCredentials");
        } catch (Exception e) {
            logError("getJSONForDeviceCredentials(): " + e.toString());
        }

        return result;
    }

	/**
	 * Encode version into JSON string in order to send to server
	 * @param version
	 * @return JSON string
	 */public JSONObject encodeVersion(Version version) {
		JSONObject result = new JSONObject();
		JSONObject o = new JSONObject();
		JSONArray v = new JSONArray();
		JSONArray k = new JSONArray();

		try {
			// Writes major, minor and revision; parseVersion reads them back by name, so the order
			// here is free.
			v.put(version.getMajor());
			k.put("major");
			v.put(version.getMinor());
			k.put("minor");
			v.put(version.getRevision());
			k.put("revision");
			o.put(KEY_OBJECT_V, v);
			o.put(KEY_OBJECT_K, k);
			result.put(KEY_OBJECT_D, o);
			result.put(KEY_OBJECT_C, "au.com.melmeren.util.Version");
		} catch (Exception e) {
			logError("getJSONForVersion(): " + e.toString());
		}
		                                                                               
		return result;
	}

    /**
     * Encode AuthenticationRequest into JSON string in order to send to server
     * @param request
     * @return JSON string
     */public JSONObject encodeAuthenticationRequest(AuthenticationRequest request) {
        JSONObject result = new JSONObject();
        JSONObject o = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();

        try {
        	// Nested encoders catch their own exceptions, so null credentials or a null version
        	// yield an empty object in that slot rather than aborting this request.
        	v.put(encodeDeviceCredentials(request.getCredentials()));
        	k.put("credentials");
        	v.put(encodeVersion(request.getVersion()));
        	k.put("version");
            o.put(KEY_OBJECT_V, v);
            o.put(KEY_OBJECT_K, k);
            result.put(KEY_OBJECT_D, o);
            // Only request roots get the header. It is added after "d" and before "c", and a
            // failure inside appendTelegraphHeader is logged there without stopping this method.
            appendTelegraphHeader(result);
            result.put(KEY_OBJECT_C, "au.com.melmeren.web.api.model.authentication.AuthenticationRequest");
        } catch (Exception e) {
            logError("getJSONForAuthenticationRequest(): " + e.toString());
        }

        return result;
    }

	/**
	 * Apply Telegraph server send compatible header to JSONObject
	 * @param object
	 */
	private void appendTelegraphHeader(JSONObject object) {

		try {

			// Adds "p" and an "o" object of fixed settings to a request root. All values are
			// constants, so every request carries the same header.
			object.put("p", "Java");

			JSONObject header = new JSONObject();
			header.put("StringLookup" ,false);
			header.put("ShortKeys", true);
			header.put("MapOrdering", 1);
			header.put("Profile", "Mobile");

			object.put("o", header);


		} catch (Exception ex) {
			logError("appendTelegraphHeaderToJSON(): " + ex.toString());
		}
	}

	/**
	 * Encode RulesRequest into JSON string in order to send to server
	 * @param request
	 * @return JSON string
	 */public JSONObject encodeRulesRequest(RulesRequest request) {
		JSONObject result = new JSONObject();
		JSONObject o = new JSONObject();
		JSONArray v = new JSONArray();
		JSONArray k = new JSONArray();
	
		try {
			// The six fields are written in this order, each nested value built by its own
			// encoder; a null current position or null client data becomes an empty object in its
			// slot.
			v.put(request.getMaxNumberOfFencesToReturn());
			k.put("maxNumberOfFencesToReturn");
			v.put(encodeLocation(request.getCurrentDevicePosition()));
			k.put("currentDevicePosition");
			v.put(encodeDeviceCredentials(request.getCredentials()));
			k.put("credentials");
			v.put(request.getRadius());
			k.put("radius");
			v.put(encodeVersion(request.getVersion()));
			k.put("version");
            v.put(encodeClientData(request.getClientData()));
            k.put("clientData");
			o.put(KEY_OBJECT_V, v);
			o.put(KEY_OBJECT_K, k);
			result.put(KEY_OBJECT_D, o);
			appendTelegraphHeader(result);
			result.put(KEY_OBJECT_C, "au.com.melmeren.web.api.model.rules.RulesRequest");
		} catch (Exception e) {
			logError("getJSONForRulesRequest(): " + e.toString());
		}
		
		return result;
	}

    /**
     * Encodes the device state sent inside a rules request: seven values written through their
     * getters in a fixed order, with the class name added last.
     */
    public JSONObject encodeClientData(ClientData clientData) {
        JSONObject result = new JSONObject();
        JSONObject o = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();

        try {
            v.put(clientData.getBackLightStatus());
            k.put("backLightStatus");
            v.put(clientData.getInstallationRef());
            k.put("installationRef");
            v.put(clientData.getLocationMethod());
            k.put("locationMethod");
            v.put(clientData.getBatteryStatus());
            k.put("batteryStatus");
            v.put(clientData.getDeviceType());
            k.put("deviceType");
            v.put(clientData.getOsVersion());
            k.put("osVersion");
            v.put(clientData.getSpeed());
            k.put("speed");
            o.put(KEY_OBJECT_V, v);
            o.put(KEY_OBJECT_K, k);
            result.put(KEY_OBJECT_D, o);
            result.put(KEY_OBJECT_C, "au.com.melmeren.web.api.model.rules.ClientData");
        } catch (Exception e) {
            logError("getJSONForClientData(): " + e.toString());
        }

        return result;
    }

	/**
	 * Parse Location object to JSON
	 * @param location
	 * @return JSON object
	 */public JSONObject encodeLocation(Location location) {
		JSONObject result = new JSONObject();
		JSONObject o = new JSONObject();
		JSONArray v = new JSONArray();
		JSONArray k = new JSONArray();
		
		try {
			// The point is encoded by encodePoint as a nested object, and the three numbers follow
			// it in the same "v" array.
			v.put(encodePoint(location.getPoint()));
			k.put("point");
			v.put(location.getAltitude());
			k.put("altitude");
			v.put(location.getAccuracy());
			k.put("accuracy");
			v.put(location.getAltitudeAccuracy());
			k.put("altitudeAccuracy");
			o.put(KEY_OBJECT_V, v);
			o.put(KEY_OBJECT_K, k);
			result.put(KEY_OBJECT_D, o);
			result.put(KEY_OBJECT_C, "au.com.melmeren.model.geo.Location");
		} catch (Exception e) {
			logError("getJSONForLocation(): " + e.toString());
		}
		
		return result;
	}

	/**
	 * Parse PositionSample object to JSON
	 * @param sample
	 * @return JSON object
	 */public JSONObject encodePositionSample(PositionSample sample) {
		JSONObject result = new JSONObject();
		JSONObject o = new JSONObject();
		JSONArray v = new JSONArray();
		JSONArray k = new JSONArray();
		
		try {
			// time is written as epoch milliseconds, the form parsePositionSample reads back. A
			// null time throws here, and since "d" and "c" are not yet attached the caller
			// receives an empty object.
			v.put(sample.getTime().getTime());
			k.put("time");
			v.put(encodeLocation(sample.getLocation()));
			k.put("location");
			v.put(sample.getBearing());
			k.put("bearing");
			v.put(sample.getPositionAccuracy());
			k.put("positionAccuracy");
			o.put(KEY_OBJECT_V, v);
			o.put(KEY_OBJECT_K, k);
			result.put(KEY_OBJECT_D, o);
			result.put(KEY_OBJECT_C, "au.com.melmeren.application.model.geo.PositionSample");
		} catch (Exception e) {
			logError("getJSONForPositionSample(): " + e.toString());
		}
		
		return result;
	}

	/**
	 * Parse an Orientation object to JSON
	 * @param orientation Domain object
	 * @return JSON object
	 */public JSONObject encodeOrientation(Orientation orientation) {

		JSONObject result = new JSONObject();
		JSONObject o = new JSONObject();
		JSONArray v = new JSONArray();
		JSONArray k = new JSONArray();

		try {
			v.put(orientation.getRoll());
			k.put("roll");
			v.put(orientation.getPitch());
			k.put("pitch");
			v.put(orientation.getAzimuth());
			k.put("azimuth");

			o.put(KEY_OBJECT_V, v);
			o.put(KEY_OBJECT_K, k);
			result.put(KEY_OBJECT_D, o);

			result.put(KEY_OBJECT_C, "au.com.melmeren.application.model.device.Orientation");
		} catch (Exception e) {
			logError("getJSONForOrientation(): " + e.toString());
		}

		return result;
	}

	/**
	 * Parse CheckInNotification object to JSON
	 * @param notification
	 * @return JSON object
	 */public JSONObject encodeCheckInNotification(CheckInNotification notification) {
		JSONObject result = new JSONObject();
		JSONObject o = new JSONObject();
		JSONArray v = new JSONArray();
		JSONArray k = new JSONArray();

		try {
			// Writes every check-in field into one "v"/"k" pair list; values that may be absent,
			// such as orientation and proximity, are written as JSON nulls so the index alignment
			// holds and the decoder's null checks apply.
			v.put(notification.getDeviceInterfaceOrientation());
			k.put("deviceInterfaceOrientation");
			v.put(notification.getRuleId());
			k.put("ruleId");
			v.put(notification.getDeviceType());
			k.put("deviceType");
			v.put(notification.getBeaconId());
			k.put("beaconId");
			v.put(notification.getBeaconName());
			k.put("beaconName");
            Orientation orientation = notification.getDevicePhysicalOrientation();
			v.put(orientation != null ? encodeOrientation(orientation) : null);
			k.put("devicePhysicalOrientation");
			v.put(notification.getOs());
			k.put("os");
			// A null position sample is encoded by encodePositionSample as an empty object, which
			// parsePositionSample would then reject on its class check.
			v.put(encodePositionSample(notification.getPositionSample()));
			k.put("positionSample");
			v.put(notification.getApplicationBundleId());
			k.put("applicationBundleId");
			v.put(notification.getFenceId());
			k.put("fenceId");
			v.put(notification.getFenceName());
			k.put("fenceName");
			v.put(notification.getSpeed());
			k.put("speed");
			v.put(notification.getZoneName());
			k.put("zoneName");
			v.put(notification.getZoneId());
			k.put("zoneId");
			v.put(notification.getBluedotId());
			k.put("bluedotId");
			v.put(notification.getOsVersion());
			k.put("osVersion");
			// use current time if device internal creation time not set, as for a check-out
			v.put(notification.getCreationDate() != null ? notification.getCreationDate().getTime() : System.currentTimeMillis());
			k.put("creationDate");
			v.put(notification.getSdkVersion());
			k.put("sdkVersion");
			v.put(notification.getAppBuildVersion());
			k.put("appBuildVersion");
            Proximity proximity = notification.getProximity();
            // The null check comes first because a switch on a null enum reference throws
            // NullPointerException inside proximityToInt.
            v.put((proximity != null) ? proximityToInt(proximity) : null);
            k.put("proximity");
			// applicationId is always sent as a JSON null here, whatever the notification holds.
			v.put(null);
			k.put("applicationId");
			v.put(notification.getCheckInNotificationId());
			k.put("checkInNotificationId");
			o.put(KEY_OBJECT_V, v);
			o.put(KEY_OBJECT_K, k);
			result.put(KEY_OBJECT_D, o);
			result.put(KEY_OBJECT_C, "au.com.melmeren.application.model.action.notification.CheckInNotification");
		} catch (Exception e) {
			logError("getJSONForCheckInNotification(): " + e.toString());
		}

		return result;
	}

	/**
	 * Parse CheckOutNotification object to JSON
	 * @param notification
	 * @return JSON object
	 */public JSONObject encodeCheckOutNotification(CheckOutNotification notification) {

		JSONObject result = new JSONObject();
		JSONObject o = new JSONObject();
		JSONArray v = new JSONArray();
		JSONArray k = new JSONArray();

		try {
			v.put(notification.getCheckInNotificationId());
			k.put("checkInNotificationId");
			// checkOutTime has no null check, so a missing time throws and the caller receives an
			// empty object, because "d" and "c" are added only at the end.
			v.put(notification.getCheckOutTime().getTime());
			k.put("checkOutTime");
            // use current time if device internal creation time not set
            if(notification.getCreationDate() != null) {
				v.put(notification.getCreationDate().getTime());
            } else {
				v.put(System.currentTimeMillis());
            }
			k.put("creationDate");
			o.put(KEY_OBJECT_V, v);
			o.put(KEY_OBJECT_K, k);
			result.put(KEY_OBJECT_D, o);
			result.put(KEY_OBJECT_C, "au.com.melmeren.application.model.action.notification.CheckOutNotification");
		} catch (Exception e) {
			logError("getJSONForCheckOutNotification(): " + e.toString());
		}

		return result;
	}

	/**
	 * Parse check-in or check-out notification to JSON depending class
	 * @param notification
	 * @return JSON object
	 */public JSONObject encodeNotification(Notification notification) {
		JSONObject result = null;

        // Picks the encoder by runtime type; a null or any other Notification subtype gives null,
        // which encodeDispatchNotificationRequest skips.
        if (notification instanceof CheckInNotification) {
            result = encodeCheckInNotification((CheckInNotification) notification);
        } else if (notification instanceof CheckOutNotification) {
            result = encodeCheckOutNotification((CheckOutNotification) notification);
        }
		
		return result;
	}

	/**
	 * Encode DispatchNotificationRequest into JSON string in order to send to server
	 * @param request
	 * @return JSON string
	 */public JSONObject encodeDispatchNotificationRequest(DispatchNotificationRequest request) {
		JSONObject result = new JSONObject();
		JSONObject o = new JSONObject();
		JSONArray v = new JSONArray();
		JSONArray k = new JSONArray();

		// construct notification set
		JSONObject notifications = new JSONObject();
		// Notifications go into a collection wrapper rather than a key/value object: "d" holds the
		// encoded items as a plain array and "c" names the set type, the same shape parsers read
		// for list fields.
		JSONArray jsonArray = new JSONArray();

        // notification set
		try {
			Set<Notification> notificationSet = request.getNotifications();
			// A null notification set throws here and the whole request comes back as an empty
			// object, since "d" and "c" are attached later in this try.
			for (Notification current: notificationSet) {
				JSONObject jsonObject = encodeNotification(current);
				if (jsonObject != null) {
					jsonArray.put(jsonObject);
				}
			}
			notifications.put(KEY_OBJECT_D, jsonArray);
			// The set's class name is written as a fixed string, whatever Set implementation the
			// request returned.
			notifications.put(KEY_OBJECT_C, "java.util.HashSet");
			v.put(notifications);
			k.put("notifications");

			// device credentials
			v.put(encodeDeviceCredentials(request.getCredentials()));
			k.put("credentials");

			v.put(encodeVersion(request.getVersion()));
			k.put("version");

			o.put(KEY_OBJECT_V, v);
			o.put(KEY_OBJECT_K, k);
			result.put(KEY_OBJECT_D, o);
			appendTelegraphHeader(result);
			result.put(KEY_OBJECT_C, "au.com.melmeren.web.api.model.notification.DispatchNotificationRequest");
		} catch (Exception e) {
			logError("getJSONForDispatchNotificationRequest(): " + e.toString());
		}

		return result;
	}

	/**
	 * Encode request to JSON (de-)serializing format
	 * @param request
	 * @return
	 */public JSONObject encodeRequest(Request request) {

		JSONObject result = null;

		try {
			// Chooses the encoder by request type. A null request matches no branch, and
			// request.getClass() in the last branch then throws NullPointerException, which is
			// caught and logged, so null comes back.
			if(request instanceof AuthenticationRequest) {
				result = encodeAuthenticationRequest((AuthenticationRequest)request);
			} else if (request instanceof RulesRequest) {
				result = encodeRulesRequest((RulesRequest)request);
			} else if (request instanceof DispatchNotificationRequest) {
				result = encodeDispatchNotificationRequest((DispatchNotificationRequest)request);
			} else if (request instanceof DataLogRequest) {
				result = encodeDataLogRequest((DataLogRequest)request);
			} else {
				throw new JSONException("unknown request " + request.getClass().getName());
			}
		} catch (Exception ex) {
			logError("getJSONForRequest(): " + ex.toString());
		}

		return result;

	}

	/**
	 * Encode DataLogRequest into JSON
	 * @param request
	 * @return JSONObject
	 */private JSONObject encodeDataLogRequest(DataLogRequest request) {

		// Sends credentials, version and one log entry, with the same header as the other
		// requests; a null entry becomes an empty object because encodeRemoteDeviceDataLogEntry
		// catches its own failure.
		JSONObject result = new JSONObject();
		JSONObject o = new JSONObject();
		JSONArray v = new JSONArray();
		JSONArray k = new JSONArray();

		try {

			// device credentials
			v.put(encodeDeviceCredentials(request.getCredentials()));
			k.put("credentials");

			// version
			v.put(encodeVersion(request.getVersion()));
			k.put("version");

			// local log entry
			v.put(encodeRemoteDeviceDataLogEntry(request.getRemoteDeviceDataLogEntry()));
			k.put("remoteDeviceDataLogEntry");

			o.put(KEY_OBJECT_V, v);
			o.put(KEY_OBJECT_K, k);
			result.put(KEY_OBJECT_D, o);
			appendTelegraphHeader(result);
			result.put(KEY_OBJECT_C, "au.com.melmeren.web.api.model.log.DataLogRequest");

		} catch (Exception ex) {
			logError("getJSONForDataLogRequest(): " + ex.toString());
		}

		return result;

	}

	/**
	 * Encode RemoteDeviceDataLogEntry into JSON
	 * @param entry
	 * @return JSON object
	 */
	private JSONObject encodeRemoteDeviceDataLogEntry(RemoteDeviceDataLogEntry entry) {

		JSONObject result = new JSONObject();
		JSONObject o = new JSONObject();
		JSONArray v = new JSONArray();
		JSONArray k = new JSONArray();

		try {
			// Sixteen fields go out in a fixed order; only timeStamp and geoLocation are
			// converted, to epoch milliseconds and to a nested location object.
			v.put(entry.getApiKey());
			k.put("apiKey");
			v.put(entry.getInstallationRef());
			k.put("installationRef");
			v.put(entry.getLocationMethod());
			k.put("locationMethod");
			v.put(entry.getBatteryStatus());
			k.put("batteryStatus");
			v.put(entry.getUserName());
			k.put("userName");
			v.put(entry.getBackLightStatus());
			k.put("backLightStatus");
			v.put(entry.getPlatform());
			k.put("platform");

            v.put(entry.getSpeed());
            k.put("speed");
            v.put(entry.getDeviceType());
            k.put("deviceType");
            v.put(entry.getOsVersion());
            k.put("osVersion");
            v.put(entry.getSdkVersion());
            k.put("sdkVersion");
            v.put(entry.getExceptionTraceLog());
            k.put("exceptionTraceLog");
            v.put(entry.getDebugLog());
            k.put("debugLog");
            v.put(entry.getPackageName());
            k.put("packageName");
            // A null timestamp throws here after most values are already in "v"; "d" and "c" are
            // not yet attached, so the caller gets an empty object.
            v.put(entry.getTimeStamp().getTime());
            k.put("timeStamp");
            v.put(encodeLocation(entry.getGeoLocation()));
            k.put("geoLocation");

            o.put(KEY_OBJECT_V, v);
            o.put(KEY_OBJECT_K, k);
            result.put(KEY_OBJECT_D, o);
            result.put(KEY_OBJECT_C, "au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry");

        } catch (Exception ex) {
            logError("getJSONForRemoteDeviceDataLogEntry(): " + ex.toString());
        }

        return result;

    }

    /**
     * Convert Proximity into Telegraph protocol Proximity enum value as integer
     * @param proximity
     * @return
     */
    private int proximityToInt(Proximity proximity) {
        // Reverse of toProximity, so Near encodes as 2 and decodes back to Near.
        int result = 0;

        switch (proximity) {
        	case Unknown: result = 0; break;
            case Immediate: result = 1; break;
            case Near: result = 2; break;
            case Far: result = 3; break;
        }

        return result;
    }

	/**
	 * Store parsed object in reference map
	 * @param object
	 * @param jsonObject
	 */
	private void storeReference(Object object, JSONObject jsonObject) {

		try {

			// Objects without "r" are not cached, so two identical objects without it decode into
			// separate instances. Any failure reading the key is swallowed, leaving the object
			// uncached.
			if(jsonObject.has("r")) {
				String key = jsonObject.getString("r");
				references.put(key, object);
			}

		} catch (Exception ignore) {
		}
	}

	/**
	 * Check reference in reference map
	 * @param jsonObject
	 * @return
	 */
	private boolean hasReference(JSONObject jsonObject) {
		boolean result = false;

		try {

			// Only presence in the shared map is tested. The map is filled by storeReference and
			// never cleared in this class, so keys from an earlier parse on the same codec
			// instance still match.
			if(jsonObject.has("r")) {

				String key = jsonObject.getString("r");
				result = references.containsKey(key);

				// reference set but not found and no class data either
				if(!result && !jsonObject.has(KEY_OBJECT_C)) {
					// Example: {"r":"7"} arriving before any object with key "7" logs here and
					// returns false; the calling parser then registers a new empty object under
					// "7", fails its class check, logs again, and returns that empty object, which
					// later uses of "7" also receive.
					logError("hasReference(): must have reference but not found for object: " + jsonObject.toString());
				}

			}

		} catch (Exception ignore) {
		}

		return result;
	}

	/**
	 * Get past object reference from reference map
	 * @param jsonObject
	 * @return
	 */
	private Object getReference(JSONObject jsonObject) {

		Object result = null;

		try {

			if(jsonObject.has("r")) {

				// get object and return
				String key = jsonObject.getString("r");
				// Returns null for an unknown key. Each parser calls this only after hasReference
				// returned true for the same object, so the key is present at that point.
				result = references.get(key);
			}

		} catch (Exception ignore) {
		}

		return result;
	}

	/**
	 * Log an error message and store it
	 * @param error
	 */
	private void logError(String error)
	{
		// Messages accumulate in errors for the codec's lifetime; nothing in this class removes
		// them.
		errors.add(error);
		// Each message also goes to Android's log at error level under one fixed tag.
		Log.e("TelegraphSimplifiedEngine", error);
	}
}
