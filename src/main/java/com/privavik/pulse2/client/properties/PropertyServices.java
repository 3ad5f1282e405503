package com.privavik.pulse2.client.properties;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.IPulseClientPropertyListener;
import com.privavik.pulse2.client.common.PropertyOverrides;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.properties.internal.Activator;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.properties.IBlueprintScope;
import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.PropertyScopeType;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.RealmCustomizedBlueprintScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemDefaultScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.model.properties.UserScope;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.DeploymentDefaults;
import org.eclipse.maynstall.common.util.FileFinder;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The interface into the property system. Use this service to read scoped
 * properties.
 */
public class PropertyServices {

    private static boolean GATHER_STATS = false;    
    private static Map<PropertyScope, Set<String>> scopeToNames;
    private static Map<String, Integer> nameHitCounts;    
    /**
     * Taken from the platform locale at class load and kept lower case, matching setLanguage.
     */
    private static String language = Platform.getNL().toLowerCase();
    
    private static final Set<String> localizableKeys = PulseClientProperties.findLocalizableKeys();
    
    private static final Set<String> localizablePrefixes = PulseClientProperties.findLocalizablePrefixes();
    
    static {
        // Keeps every cached scope map in step with client property changes. The map values are
        // copied under the cache lock, and each map is then locked on its own, so the cache lock
        // is not held while the maps are edited.
        PulseClientProperties.addListener(new IPulseClientPropertyListener() {
            public void propertyCleared(String name) {
                Set caches = null;
                synchronized (cache) {
                    caches = new HashSet(cache.values());
                }
                Iterator it = caches.iterator();
                while (it.hasNext()) {
                    Map propMap = (Map)it.next();
                    synchronized (propMap) {
                        Property prop = (Property)propMap.get(name);
                        // Only HOST-typed entries are removed. Server-supplied values for the same
                        // key stay in place.
                        if (prop == null || !prop.getScopeType().equals(PropertyScopeType.HOST))
                            continue;
                        propMap.remove(name);
                    }
                }
            }

            // A host value replaces an entry only when the key is absent or the entry is already
            // HOST-typed, so server values of other scope types keep precedence. "42" is stored as
            // an IntegerProperty, "abc" as a StringProperty. A null value makes parseInt throw and
            // is then skipped, leaving the map unchanged.
            public void propertySet(String name, String value) {
                Set caches = null;
                synchronized (cache) {
                    caches = new HashSet(cache.values());
                }
                Iterator it = caches.iterator();
                while (it.hasNext()) {
                    Map propMap = (Map)it.next();
                    synchronized (propMap) {
                        Property prop = (Property)propMap.get(name);
                        if (prop == null || prop.getScopeType().equals(PropertyScopeType.HOST)) {
                            try {
                                int ivalue = Integer.parseInt(value);
                                propMap.put(name, new IntegerProperty(name, ivalue, PropertyScopeType.HOST, new Date()));
                            }
                            catch (NumberFormatException e) {
                                if (value != null)
                                    propMap.put(name, new StringProperty(name, value, PropertyScopeType.HOST, new Date()));
                            }
                        }
                    }
                }
            }
        });

        // The statistics maps exist only when GATHER_STATS is true at class initialization.
        if (GATHER_STATS) {
            scopeToNames = new HashMap<PropertyScope, Set<String>>();
            nameHitCounts = new HashMap<String, Integer>();            
        }

        // The caches are created before the delegate is published, so lookups through
        // DelegatingPropertyService find them in place.
        cache = new HashMap();
        definedKeysCache = new HashMap<PropertyScope, Set<String>>();
        DelegatingPropertyService.setInstance(new DelegatedPropertyServices());
    }

    /**
     * Only the first underscore splits the tag: "en_us" gives Locale("en", "us"), and "de_ch_x"
     * gives country "ch_x". A null language falls back to the JVM default locale.
     */
    public static Locale getDefinedLocale() {
        String language = PropertyServices.getLanguage();
        if (language != null) {
            if (language.contains("_")) {
                String languagetag = language.substring(0, language.indexOf("_"));
                String countrytag = language.substring(language.indexOf("_") + 1);
                return new Locale(languagetag, countrytag);
            } else {
                return new Locale(language);
            }
        } else {
            return Locale.getDefault();
        }
    }
    
    private static String getLocalizedProperty(String key, PropertyScope scope, String defaultValue) {
        
        if (PropertyOverrides.getInstance().containsKey(key.toLowerCase()))
            return PropertyOverrides.getInstance().getProperty(key.toLowerCase());
        
        Property prop = getLocalizedProperty(key, scope);
            
        if (prop == null)
            return defaultValue;
            
        Object value = prop.getValue();
        if (value instanceof String)
            return (String)value;
        throw new IllegalArgumentException("Property " + key + " is not of type String.");            
    }

    private static byte[] getLocalizedProperty(String key, PropertyScope scope, byte[] defaultValue) {
        
        Property prop = getLocalizedProperty(key, scope);
        
        if (prop == null) 
            return defaultValue;
        
        // Only a BinaryProperty yields bytes. A string entry under the same key throws.
        if (prop instanceof BinaryProperty) 
            return BinaryCache.get(((BinaryProperty)prop).getValue());
        
        throw new IllegalArgumentException("Property " + key + " is not of type String (image key).");                        
    }
    
    /**
     * Tries the full language suffix, then the part before the first underscore, then the bare
     * key. With language "de_ch" and key "welcome.title" the lookups are "welcome.title.de_ch",
     * "welcome.title.de" and "welcome.title".
     */
    private static Property<?> getLocalizedProperty(String key, PropertyScope scope) {
        String l_key = key.toLowerCase();
        
        debug(scope, l_key);
        
        Map properties = getProperties(scope);
        
        if (properties == null)
            return null;

        Property value = null;
        
        if (getLanguage() != null)
            value = (Property)properties.get(l_key + "." + getLanguage());
        
        if (value == null && getLanguage() != null && getLanguage().contains("_"))
            value = (Property)properties.get(l_key + "." + getLanguage().substring(0, getLanguage().indexOf("_")));
        
        if (value == null)
            value = (Property)properties.get(l_key);
        
        return value;        
    }
    
    /**
     * Returns the property for a given key.
     * 
     * @param key
     *            the key for the property
     * @param scope
     *            scope for the property
     * @return the property or null when the property doesn't exist in the given
     *         scope.
     */
    public static Property<?> getProperty(String key, PropertyScope scope) {
        // No overrides and no language fallback here; the exact lower-cased key is read.
        String l_key = key.toLowerCase();
        
        debug(scope, l_key);
        
        Map properties = getProperties(scope);
        
        if (properties == null)
            return null;
        
        return (Property<?>)properties.get(l_key);
    }

    /**
     * True only for keys present in the server or disk set for this scope. Keys supplied only by
     * host settings or the offline bundle count as undefined. The key is compared exactly as
     * given, while stored keys are lower case.
     */
    public static boolean isDefinedInScopeHierarchy(String key, PropertyScope scope) {
        // Called only for its side effect of loading the scope, so that definedKeysCache has an
        // entry for it.
        getProperties(scope);
        synchronized (cache) {
            Set<String> keys = definedKeysCache.get(scope);
            return keys != null && keys.contains(key);
        }
    }
    
    /**
     * Returns the value of a property for a given key.
     * 
     * @param key
     *            the key for the property
     * @param scope
     *            scope for the property
     * @param defaultValue
     *            the default value when no property with a given key exists.
     * @return the value of the property with the given key
     * 
     * @throws IllegalArgumentException
     *             when a property exists with the given key and its value is
     *             not of type String
     */
    public static String getStringProperty(String key, PropertyScope scope, String defaultValue) {
        
        String l_key = key.toLowerCase();

        // Overrides win over every scope and over localization, and are returned as raw strings.
        if (PropertyOverrides.getInstance().containsKey(l_key))
            return PropertyOverrides.getInstance().getProperty(l_key);
        
        // Keys that are listed as localizable, or that start with a localizable prefix, go through
        // the language fallback lookup.
        if (localizableKeys.contains(l_key))
            return getLocalizedProperty(l_key, scope, defaultValue);

        for (String string : localizablePrefixes)
            if (l_key.startsWith(string))
                return getLocalizedProperty(l_key, scope, defaultValue);
        
        debug(scope, l_key);
        
        Map properties = getProperties(scope);
        
        if (properties == null)
            return defaultValue;

        Property property = (Property)properties.get(l_key);
        
        if (property == null)
            return defaultValue;
        
        Object value = property.getValue();
        
        if (value instanceof String)
            return (String)value;
        
        throw new IllegalArgumentException("Property " + l_key + " is not of type String.");            
    }

    
    public static Boolean getBooleanProperty(String key, PropertyScope scope, Boolean defaultValue) {
        
        String l_key = key.toLowerCase();

        // Any override text other than exactly "true" reads as false.
        if (PropertyOverrides.getInstance().containsKey(l_key.toLowerCase()))
            return "true".equals(PropertyOverrides.getInstance().getProperty(l_key.toLowerCase()));

        debug(scope, l_key);
        
        Map properties = getProperties(scope);
        
        if (properties == null)
            return defaultValue;

        Property property = (Property)properties.get(l_key);
        if (property == null)
            return defaultValue;
        
        Object value = property.getValue();
        
        if (value instanceof Boolean)
            return (Boolean)value;
        
        // The strings "true" and "false" are accepted as well. Any other string, such as "yes",
        // throws.
        if (value instanceof String && ("true".equals(value) || "false".equals(value)))
            return "true".equals(value);
        
        throw new IllegalArgumentException("Property " + l_key + " is not of type Boolean.");            
    }
    
    public static Integer getIntegerProperty(String key, PropertyScope scope, Integer defaultValue) {
        
        String l_key = key.toLowerCase();

        // A non-numeric override makes the Integer constructor throw NumberFormatException.
        if (PropertyOverrides.getInstance().containsKey(l_key))
            return new Integer(PropertyOverrides.getInstance().getProperty(l_key));

        debug(scope, l_key);
        
        Map properties = getProperties(scope);
        
        if (properties == null)
            return defaultValue;

        Property property = (Property)properties.get(l_key);
        
        if (property == null)
            return defaultValue;

        Object value = property.getValue();
        
        // Only IntegerProperty values qualify. Host values that parse as numbers are stored as
        // IntegerProperty, but a server "string" entry holding "5" throws here.
        if (value instanceof Integer)
            return (Integer)value;
        
        throw new IllegalArgumentException("Property " + l_key + " is not of type Integer.");            
    }
    
    public static boolean hasProperty(String key, PropertyScope scope) {
        Map properties = getProperties(scope);

        return properties.containsKey(key.toLowerCase());
    }

    /**
     * Returns a set of all property names in the given scope,
     * including those defined in parent scopes.
     * 
     * @param scope
     *            scope to retrieve the property names of
     * @return set of property names
     */
    public static Set<String> getPropertyNames(PropertyScope scope) {
        // Unlike isDefinedInScopeHierarchy, this includes host and bundled keys.
        Map<String, Property<?>> properties = getProperties(scope);
        return Collections.unmodifiableSet(properties.keySet());
    }

    
    /**
     * Returns the value of a property for a given key.
     * 
     * @param key
     *            the key for the property
     * @param scope
     *            scope for the property
     * @return the value of the property with the given key
     */
    public static String getPropertyValueAsString(String key, PropertyScope scope) {
        
        String l_key = key.toLowerCase();
        
        if (PropertyOverrides.getInstance().containsKey(l_key))
            return PropertyOverrides.getInstance().getProperty(l_key);

        debug(scope, l_key);
        
        Map properties = getProperties(scope);
        
        if (properties == null)
            return null;

        Property property = (Property)properties.get(l_key);
        
        if (property == null)
            return null;
        
        // Any value type is accepted: an IntegerProperty holding 8080 yields "8080".
        return property.getValue().toString();
    }

    public static boolean isImageProperty(String key, PropertyScope scope) {
        String l_key = key.toLowerCase();

        Map properties = getProperties(scope);
        
        if (properties == null)
            return false;

        Property property = (Property)properties.get(l_key);
        
        if (property == null)
            return false;

        return property instanceof BinaryProperty;
    }
    
    /**
     * Returns the value of a binary property for a given key.
     * 
     * @param key
     *            the key for the property
     * @param scope
     *            scope for the property
     * @param defaultValue
     *            the default value when no property with a given key exists.
     * @return the value of the property with the given key
     */
    public static byte[] getBinaryProperty(String key, PropertyScope scope, byte[] defaultValue) {
        
        String l_key = key.toLowerCase();

        if (localizableKeys.contains(l_key))
            return getLocalizedProperty(l_key, scope, defaultValue);

        for (String string : localizablePrefixes)
            if (l_key.startsWith(string))
                return getLocalizedProperty(l_key, scope, defaultValue);

        debug(scope, l_key);
        
        Map properties = getProperties(scope);
        
        if (properties == null)
            return defaultValue;

        Property property = (Property)properties.get(l_key);
        
        if (property == null)
            return defaultValue;
        
        // The property value is a key into BinaryCache, which returns the bytes.
        if (property instanceof BinaryProperty) 
            return BinaryCache.get(((BinaryProperty)property).getValue());
        
        throw new IllegalArgumentException("Property " + l_key + " is not of type String (image key).");                    
    }

    /**
     * The in-memory cache storing properties per scope. Access to any of the
     * sets contained in the cache must be synchronized on the cache itself.
     */
    protected static Map<PropertyScope, Map<String, Property<?>>> cache;
    protected static Map<PropertyScope, Set<String>> definedKeysCache;
    
    /*
     * a boolean flag that determines whether or not to check the server for
     * updated properties
     */
    private static boolean serverAccess = true;
    
    /**
     * Returns all the properties in a specific scope and the overridden
     * properties from higher scopes.
     * 
     * @param scope
     *            the scope for the properties.
     * @return all the properties for the given scope
     */
    public static Map<String, Property<?>> getProperties(PropertyScope scope) {
        
        /*
         * optimistically check the cache
         */
        synchronized (cache) {
            Map<String, Property<?>> properties = cache.get(scope);

            if (properties != null)
                return properties;
        }

        /*
         * might need to retrieve new properties for this scope from the server
         * or from local disk cache
         */
        Map<String, Property<?>> properties = null;
        // Only one thread loads a given scope at a time, while different scopes can load in
        // parallel. The cache is checked again inside the lock because another thread may have
        // stored the scope while this one waited.
        synchronized (getFetchLock(scope)) {

            /*
             * double check the cache
             */
            synchronized (cache) {
                properties = cache.get(scope);
                if (properties != null)
                    return properties;
            }

            try {
                
                /*
                 * explicit update required; if we cannot connect to the PPC
                 * (Pulse Platform Client) or if the PPC has already sent this
                 * version of the properties they will be taken from cache
                 */
                properties = fetchProperties(scope, false);
                
                // When a scope yields nothing, the system override set is used instead. The two
                // system scopes are excluded so they do not fall back onto themselves.
                if (properties == null && !(scope instanceof SystemDefaultScope)
                        && !(scope instanceof SystemOverrideScope))
                    properties = fetchProperties(new SystemOverrideScope(), false);
                
                // if server access is enabled we should always be able to
                // retrieve properties
                if (properties == null && serverAccess)
                    getLogger().log(
                            Level.WARNING,
                            "No explicit error, but unable to read properties from server for " + scope);
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Unable to read properties from server for " + scope, e);
            }
        
            // A failed load still stores an empty map for the scope, so the scope is not fetched
            // again until enableServerAccess clears the cache.
            if (properties == null)
                properties = new HashMap<String, Property<?>>();
            
            // The key snapshot is taken before host and bundled entries are merged.
            // definedKeysCache therefore lists only keys that came from the server or the disk
            // snapshot.
            Set<String> keys = new HashSet<String>(properties.keySet());
            
            /*
             * install any overrides for the client we may want to inject at this
             * point without contaminating the server's property set
             */
            insertHostLevelProperties(properties);
            
            // Runs after the host merge, so bundled entries only fill keys that neither the server
            // nor the host supplied.
            insertBundledProperties(properties);
            
            /*
             * now we have the complete set of properties; to control concurrent
             * modification the HashMap is wrapped into a unmodifiable version
             */
            synchronized (cache) {
                // Both maps are updated under the same lock so readers never see a scope in one
                // map without the other.
                cache.put(scope, properties);
                definedKeysCache.put(scope, keys);
            }
        }

        return Collections.unmodifiableMap(properties);
    }

    private static Map<PropertyScope, Object> fetchLocks = new HashMap<PropertyScope, Object>();
    
    /**
     * Lock objects are created on first use and never removed. Scopes that are equal by
     * equals/hashCode share one lock.
     */
    private static Object getFetchLock(PropertyScope scope) {
        
        /*
         * One lock per scope so that the same scope is not loaded in parallel.
         */
        synchronized (fetchLocks) {
            Object lock = fetchLocks.get(scope);
            if (lock == null) {
                lock = new Object();
                fetchLocks.put(scope, lock);
            }           
            return lock; 
        }
        
    }

    /**
     * Offline bundled properties only fill gaps. The method returns quietly without an activator
     * or bundle, and warns when the bundle has no readable set.
     */
    private static void insertBundledProperties(Map<String, Property<?>> properties) {
        Activator activator = Activator.getDefault();
        if (activator == null)
            return;
        
        Bundle bundle = activator.getLatestBundle("com.privavik.pulse2.common.properties.offline");
        if (bundle == null)
            return;
        
        Map<String, Property<?>> bundledProperties = readProperties(bundle);
        if (bundledProperties == null) {
            getLogger().warning("No properties found in the offline properties bundle.");
            return;
        }

        for (String key: bundledProperties.keySet()) {
            if (properties.get(key) == null)
                properties.put(key, bundledProperties.get(key));
        }
        
        // Binary values are pre-cached so image lookups resolve without a server round trip.
        BinaryCache.preCache(bundledProperties.values());
    }

    /**
     * Reads properties.xml from the bundle root. Any failure is logged and null returned; the
     * input stream is closed in finally.
     */
    static Map<String, Property<?>> readProperties(Bundle bundle) {
        URL url = bundle.getEntry("properties.xml");
        Map<String, Property<?>> properties = null;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputStream in = url.openStream();
            try {
                Document doc = builder.parse(in);
                properties = PropertyServices.readProperties(doc.getDocumentElement());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Could not read properties from bundle " + bundle.getSymbolicName(), e);
        }
        return properties;
    }

    /**
     * Returns the raw properties for the given scope.  Checks
     * storage for a more recent version and reads from that in
     * this case.
     * @param scope the scope to fetch properties for
     * @return raw properties with no host-level properties inserted
     */
    private static Map<String, Property<?>> fetchProperties(final PropertyScope scope, boolean strict) {
        // Reads the on-disk snapshot first, because every early return below falls back to it.
        // With server access disabled, or for an orphaned blueprint, the snapshot (or null) is
        // returned and the server is never contacted. When strict is true and no response arrives,
        // null is returned instead of the snapshot, so a retrying caller tries again rather than
        // settling for stale data.
        CachedProperties cached = PropertyCache.getDefault().readProperties(scope);
        
        if (!serverAccess)
            return cached != null ? cached.getProperties() : null;

        /*
         * No need to contact the server for orphaned blueprints
         */
        if (scope instanceof IBlueprintScope && ((IBlueprintScope) scope).isOrphanedBlueprint()) {
            return cached != null ? cached.getProperties() : null;
        }
        
        long start = System.currentTimeMillis();

        final Map<String, Property<?>> ret;

        /*
         * create the property request
         */
        MaynstallActionRequest mar = new MaynstallActionRequest();
        mar.setAction("getScopedProperties");
        Element eActionData = mar.getRequestData();
        // updatedOn is sent only for a positive timestamp, letting the server answer upToDate. A
        // snapshot written with -1 (no updatedOn in the response) therefore always leads to a full
        // download next time.
        if (cached != null && cached.getLastUpdatedOn() > 0)
            eActionData.setAttribute("updatedOn", String.valueOf(cached.getLastUpdatedOn()));
        createScopeElement(scope, eActionData);

        MaynstallActionResponse pr = null;
        try {
            // Only HttpErrorResponse and IOException are handled here. Any other exception
            // propagates to the loader, which logs it.
            pr = mar.execute();
        } catch (HttpErrorResponse e) {
            getLogger().log(Level.WARNING, "Could not get properties for scope " + scope, e);
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not get properties for scope " + scope, e);
        }

        if (pr == null) {
            getLogger()
                    .log(
                            Level.WARNING,
                            "No response while requesting properties for " + scope + ".  Request took "
                                    + (System.currentTimeMillis() - start) + " milliseconds.");
            if (strict)
                return null;
            if (cached != null)
                BinaryCache.preCache(cached.getProperties().values());
            return cached != null ? cached.getProperties() : null;
        }

        /*
         * check if the server knows that the properties have been sent already
         */
        Element eProperties = pr.getResponseData();

        /*
         * process the result
         */
        if ("true".equals(eProperties.getAttribute("upToDate"))) {
            BinaryCache.preCache(cached.getProperties().values());
            return cached != null ? cached.getProperties() : null;
        } else {
            // The new set is written to disk together with the server's timestamp, which becomes
            // the updatedOn of the next request.
            ret = readProperties(eProperties);
            BinaryCache.preCache(ret.values());
            long lastUpdatedOn = -1;
            if (eProperties.hasAttribute("updatedOn"))
                lastUpdatedOn = Long.parseLong(eProperties.getAttribute("updatedOn"));
            PropertyCache.getDefault().writeProperties(scope, ret, lastUpdatedOn);
        }

        getLogger().log(Level.INFO,
                "Requesting properties for " + scope + " took " + (System.currentTimeMillis() - start) + " milliseconds.");

        return ret;
    }
    
    private static Logger getLogger() {
        return Logger.getLogger(PropertyServices.class.getName());
    }

    /**
     * Appends an element describing the given scope to the given parent.
     * 
     * @param scope
     *            the scope for which the element is created
     * @param eActionData
     *            the parent element
     */
    private static void createScopeElement(PropertyScope scope, Element eActionData) {
        // The scope type name is always written. Id attributes depend on the type, and types not
        // listed send the type alone.
        Element eScopeData = MaynstallElements.createElement(eActionData, "scope");

        PropertyScopeType type = scope.getType();
        eScopeData.setAttribute("type", type.name());

        switch (type) {
        case REALM:
            eScopeData.setAttribute("realm_id", String.valueOf(((RealmScope)scope).getRealmID()));
            break;
        case BLUEPRINT:
            eScopeData.setAttribute("blueprint_id", String.valueOf(((RealmBlueprintScope)scope).getBlueprintID()));
            break;
        case CUSTOMIZED_BLUEPRINT:
            eScopeData.setAttribute("blueprint_id", String.valueOf(((RealmCustomizedBlueprintScope)scope).getBlueprintID()));
            break;            
        case USER:
            eScopeData.setAttribute("userId", String.valueOf(((UserScope)scope).getUser().getId()));
            break;
        case INSTALLER:
            InstallerScope is = (InstallerScope)scope;
            eScopeData.setAttribute("product", is.getBrandedInstallerId());
            // An installer scope may lack a blueprint, in which case no blueprint_id is sent.
            if (is.getBlueprint() != null)
                eScopeData.setAttribute("blueprint_id", String.valueOf(is.getBlueprint().getId()));
            break;
        case MEMBER_BLUEPRINT:
            eScopeData.setAttribute("blueprint_id", String.valueOf(((RealmMemberBlueprintScope)scope).getBlueprintID()));
            break;
        default:
            break;
        }
    }

    /**
     * Accepts either the properties element itself or a parent that contains it, and returns an
     * empty map when neither is present. Kinds are read in the order string, integer, boolean,
     * image, so a later kind with the same name replaces an earlier one.
     */
    private static Map<String, Property<?>> readProperties(Element eActionData) {
        Map<String, Property<?>> map = new HashMap<String, Property<?>>();
        Element eProperties;
        if ("properties".equals(eActionData.getNodeName()))
            eProperties = eActionData;
        else 
            eProperties = MaynstallElements.findFirstChild(eActionData, "properties");
        
        if (eProperties != null) {
            
            MaynstallElements mesStrings = MaynstallElements.findChildren(eProperties, "string");            
            
            // modified_on must be a 14-digit year-to-second stamp. A new formatter per call,
            // because SimpleDateFormat instances are not meant to be shared across threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            for (Iterator<Element> it = mesStrings.iterator(); it.hasNext();) {
                Element element = it.next();
                String name = element.getAttribute("name").toLowerCase();
                // An unknown type name makes valueOf throw IllegalArgumentException. That happens
                // outside the try, so it ends the whole read.
                PropertyScopeType scope = PropertyScopeType.valueOf(element.getAttribute("type"));
                String value = MaynstallElements.extractText(element);
                // Text content takes precedence. The value attribute is used only when the text is
                // empty.
                if (value == null || value.length() == 0) {
                    String attribute = element.getAttribute("value");
                    if (attribute != null && attribute.length() > 0) {
                        value = attribute;
                    }
                }
                // An entry whose modified_on does not parse is logged and left out, and the
                // remaining entries are still read.
                try {
                    Date modifiedOn = sdf.parse(element.getAttribute("modified_on"));
                    map.put(name, new StringProperty(name, value, scope, modifiedOn));
                } catch (ParseException e) {
                    getLogger().log(Level.SEVERE, "Could not parse modifiedOn for " + name, e);
                } catch (NumberFormatException e) {
                    getLogger().log(Level.SEVERE, "Could not parse modifiedOn for " + name, e);
                }
            }
            
            mesStrings = MaynstallElements.findChildren(eProperties, "integer");
            
            for (Iterator<Element> it = mesStrings.iterator(); it.hasNext();) {
                Element element = it.next();
                String name = element.getAttribute("name").toLowerCase();
                PropertyScopeType scope = PropertyScopeType.valueOf(element.getAttribute("type"));
                // A non-numeric value throws outside the try and ends the whole read.
                Integer value = Integer.valueOf(element.getAttribute("value"));
                try {
                    Date modifiedOn = sdf.parse(element.getAttribute("modified_on"));
                    map.put(name, new IntegerProperty(name, value, scope, modifiedOn));
                } catch (ParseException e) {
                    getLogger().log(Level.SEVERE, "Could not parse modifiedOn for " + name, e);
                } catch (NumberFormatException e) {
                    getLogger().log(Level.SEVERE, "Could not parse modifiedOn for " + name, e);
                }
            }
            
            mesStrings = MaynstallElements.findChildren(eProperties, "boolean");
            
            for (Iterator<Element> it = mesStrings.iterator(); it.hasNext();) {
                Element element = it.next();
                String name = element.getAttribute("name").toLowerCase();
                PropertyScopeType scope = PropertyScopeType.valueOf(element.getAttribute("type"));
                // Boolean.valueOf yields true only for "true" in any case. Everything else becomes
                // false.
                Boolean value = Boolean.valueOf(element.getAttribute("value"));
                try {
                    Date modifiedOn = sdf.parse(element.getAttribute("modified_on"));
                    map.put(name, new BooleanProperty(name, value, scope, modifiedOn));
                } catch (ParseException e) {
                    getLogger().log(Level.SEVERE, "Could not parse modifiedOn for " + name, e);
                } catch (NumberFormatException e) {
                    getLogger().log(Level.SEVERE, "Could not parse modifiedOn for " + name, e);
                }
            }

            mesStrings = MaynstallElements.findChildren(eProperties, "image");
            
            for (Iterator<Element> it = mesStrings.iterator(); it.hasNext();) {
                Element element = it.next();
                String name = element.getAttribute("name").toLowerCase();
                PropertyScopeType scope = PropertyScopeType.valueOf(element.getAttribute("type"));
                String value = element.getAttribute("value");
                try {
                    Date modifiedOn = sdf.parse(element.getAttribute("modified_on"));
                    map.put(name, new BinaryProperty(name, value, scope, modifiedOn));
                } catch (ParseException e) {
                    getLogger().log(Level.SEVERE, "Could not parse modifiedOn for " + name, e);
                } catch (NumberFormatException e) {
                    getLogger().log(Level.SEVERE, "Could not parse modifiedOn for " + name, e);
                }
            }

        }
        return map;
    }

    /**
     * Imports host-level properties, program arguments and deployment defaults into
     * the given property map.  These will be prevented from being overridden
     * at the server.
     */
    private static void insertHostLevelProperties(Map<String, Property<?>> map) {
        Map<String, Property<?>> hostLevel = getHostProperties();

        for (String key : hostLevel.keySet()) {            
            Property<?> prop = map.get(key);
            
            /*
             * this is either an unknown property to the server or it is marked as
             * overridden. The difference between overridden and non-overridden is
             * the property's scope type
             */
            if (prop == null)
                map.put(key, hostLevel.get(key));
            else if (PropertyScopeType.CLIENT_PROPERTIES.isHigher(prop.getScopeType()))
                map.put(key, hostLevel.get(key));
        }
    }

    /**
     * Deployment defaults, or the two built-in defaults when none are found, are loaded first.
     * Client properties are applied after them and win on equal keys. All entries share one
     * modification time.
     */
    private static Map<String, Property<?>> getHostProperties() {
        Map<String, Property<?>> map = new HashMap<String, Property<?>>();
        Date modifiedOn = new Date();
        if (hasDeploymentDefaults())
            interpretHostProperties(DeploymentDefaults.getDeploymentDefaults(), modifiedOn, map);
        else {
            Properties p = new SortedProperties();
            p.put("base.dir", ".pulse2");
            p.put("product.name", "Pulse");
            interpretHostProperties(p, modifiedOn, map);
        }
        interpretHostProperties(PulseClientProperties.toReadOnlyProperties(), modifiedOn, map);
        return map;
    }
    
    /**
     * Determines whether or not deployment defaults can be found.
     */
    private static boolean hasDeploymentDefaults() {
        // Any exception while searching is treated as "no deployment defaults".
        try {
            if (FileFinder.find("DeploymentDefaults") != null)
                return true;
        } catch (Exception e) {}
        return false;
    }    

    /**
     * Keys are lower-cased. Values that parse as int become IntegerProperty ("8080" gives 8080,
     * "08" gives 8), other values become StringProperty, and null values are skipped. A numeric
     * host value therefore throws in getStringProperty. A later file silently replaces an earlier
     * one's value after the warning.
     */
    private static void interpretHostProperties(Properties props, Date modifiedOn, Map<String, Property<?>> map) {
        for (Iterator<Object> it = props.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String value = props.getProperty(key);
            String l_key = key.toLowerCase();
            
            if (map.containsKey(l_key))
                getLogger().log(
                        Level.WARNING,
                        "Property " + l_key + " exists in multiple configuration files.");
            
            try {
                int ivalue = Integer.parseInt(value);
                map.put(l_key, new IntegerProperty(l_key, ivalue, PropertyScopeType.HOST, modifiedOn));
            } catch (NumberFormatException e) {
                if (value != null)
                    map.put(l_key, new StringProperty(l_key, value, PropertyScopeType.HOST, modifiedOn));
            }
        }
    }

    /*
     * 
     * Methods below to deal with legacy getProperty calls and differently typed
     * access (automatic type conversion). These are not recommended. 
     */

    public static String getStringProperty(String key, PropertyScope scope) {
        // The default "<key>" makes a missing key visible in output: "product.name" gives
        // "<product.name>".
        return getStringProperty(key, scope, "<" + key + ">");
    }

    public static String getProperty(String key, PropertyScope scope, String defaultValue) {
        return getStringProperty(key, scope, defaultValue);
    }

    public static boolean getProperty(String key, PropertyScope scope, boolean defaultValue) {
        return getBooleanProperty(key, scope, defaultValue);
    }

    public static int getProperty(String key, PropertyScope scope, int defaultValue) {
        return getIntegerProperty(key, scope, defaultValue);
    }

    public static URL getProperty(String key, PropertyScope scope, URL defaultValue) {
        debug(scope, key);
        // The cast selects the String overload. A malformed URL yields the default instead of
        // throwing.
        String value = getProperty(key, scope, (String) null);
        if (value == null)
            return defaultValue;
        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            return defaultValue;
        }
    }

    public static URI getProperty(String key, PropertyScope scope, URI defaultValue) {
        debug(scope, key);
        String value = getProperty(key, scope, (String) null);
        if (value == null)
            return defaultValue;
        try {
            return URIUtil.fromString(value);
        } catch (URISyntaxException e) {
            return defaultValue;
        }
    }

    /**
     * Lookups without a scope use SystemOverrideScope until setScope is called. Passing a context
     * that is not a PropertyScope throws ClassCastException.
     */
    protected static final class DelegatedPropertyServices extends DelegatingPropertyService {

        PropertyScope defaultScope = new SystemOverrideScope();
        /*
         * Standard properties follow.  For general usage, prefer the explicit calls
         * above to the scope conversions in these calls.
         */
        
        /**
         * <p>Attempts to read a property in the default scope.  Use only if
         * sure the property must come from the default scope and not other
         * scopes.</p>
         * 
         * @param key property lookup key
         * @param defaultValue value returned if the property is not found
         * @return property value or <code>defaultValue</code>
         */
        public String getStringProperty(String key, String defaultValue) {
            return PropertyServices.getStringProperty(key, defaultScope, defaultValue);
        }
    
        /**
         * <p>Attempts to read a property in the default scope.  Use only if
         * sure the property must come from the default scope and not other
         * scopes.</p>
         * 
         * @param key property lookup key
         * @param defaultValue value returned if the property is not found
         * @return property value or <code>defaultValue</code>
         */
        public Integer getIntegerProperty(String key, Integer defaultValue) {
            return PropertyServices.getIntegerProperty(key, defaultScope, defaultValue);
        }
        
        /**
         * <p>Attempts to read a property in the default scope.  Use only if
         * sure the property must come from the default scope and not other
         * scopes.</p>
         * 
         * @param key property lookup key
         * @param defaultValue value returned if the property is not found
         * @return property value or <code>defaultValue</code>
         */
        public Boolean getBooleanProperty(String key, Boolean defaultValue) {
            return PropertyServices.getBooleanProperty(key, defaultScope, defaultValue);
        }
        
        /**
         * <p>Attempts to read the given property in the given scope.</p>
         * 
         * @param key property lookup key
         * @param context value conforming
         * @param defaultValue value returned if the property is not found
         * @return property value or <code>defaultValue</code>
         * @see PropertyServices#getStringProperty(String, PropertyScope, String)
         */
        public String getStringProperty(String key, Object context, String defaultValue) {
            return PropertyServices.getStringProperty(key, (PropertyScope)context, defaultValue);
        }
    
        /**
         * <p>Attempts to read the given property in the given scope.</p>
         * 
         * @param key property lookup key
         * @param context value conforming
         * @param defaultValue value returned if the property is not found
         * @return property value or <code>defaultValue</code>
         * @see PropertyServices#getIntegerProperty(String, PropertyScope, Integer)
         */
        public Integer getIntegerProperty(String key, Object context, Integer defaultValue) {
            return PropertyServices.getIntegerProperty(key, (PropertyScope)context, defaultValue);
        }
        
        /**
         * <p>Attempts to read the given property in the given scope.</p>
         * 
         * @param key property lookup key
         * @param context value conforming
         * @param defaultValue value returned if the property is not found
         * @return property value or <code>defaultValue</code>
         * @see PropertyServices#getBooleanProperty(String, PropertyScope, Boolean)
         */
        public Boolean getBooleanProperty(String key, Object context, Boolean defaultValue) {
            return PropertyServices.getBooleanProperty(key, (PropertyScope)context, defaultValue);
        }

        /**
         * <p>Attempts to set the default scope for lookups not taking a scope
         * argument.</p>
         * 
         * @param context value conforming
         */
        public void setScope(Object context) {
            defaultScope = (PropertyScope)context;
        }

        /**
         * <p>Attempts to read the given property in the given property scope.</p>
         * 
         * @param key property lookup key
         * @param context value conforming to the {@link PropertyScope} hierarchy
         * @param defaultValue value returned if the property is not found
         * @return property value or <code>defaultValue</code>
         * @see PropertyServices#getBinaryProperty(String, PropertyScope, byte[])
         */
        public byte[] getBinaryProperty(String key, Object context, byte[] defaultValue) {
            return PropertyServices.getBinaryProperty(key, (PropertyScope)context, defaultValue);
        }
        
        /**
         * <p>Returns the modification date of the given property in the given scope.</p>
         * 
         * @param key property lookup key
         * @param context value conforming to the {@link PropertyScope} hierarchy
         * @return modification date or <code>null</code>
         * @see PropertyServices#getModifiedOn(String, PropertyScope)
         */
        public java.util.Date getModifiedOn(String key, Object context) {
            return PropertyServices.getModifiedOn(key, (PropertyScope)context);
        }
        
        /**
         * <p>Returns all available property names in the given scope.</p>
         * 
         * @param context value conforming to the {@link PropertyScope} hierarchy
         * @return property names
         * @see PropertyServices#getPropertyNames(PropertyScope)
         */
        public Set<String> getPropertyNames(Object context) {
            return PropertyServices.getPropertyNames((PropertyScope)context);
        }

        /**
         * <p>Attempts to query the {@link PropertyScope} hierarchy in
         * Pulse Platform Client for the presence of the given property; unlike other
         * <code>getXX</code> methods this does not return the property
         * value.</p>
         * 
         * @param key property lookup key
         * @param context value conforming to the {@link PropertyScope} hierarchy
         * @return <code>true</code> if there is a property set for the given key.
         * @see PropertyServices#isDefinedInScopeHierarchy(String, PropertyScope)
         */
        public boolean isDefinedInScopeHierarchy(String key, Object context) {
            return PropertyServices.isDefinedInScopeHierarchy(key, (PropertyScope)context);
        }
        
        /**
         * <p>Returns the language currently in use.</p>
         * 
         * @return the language to be used with the property queries
         */
        public String getLanguage() {
            return PropertyServices.getLanguage();
        }

        /**
         * <p>Returns the URL for an image-valued property.</p>
         * 
         * @param key property key
         * @param context value conforming to the {@link PropertyScope} hierarchy
         * @return the URL pointing to the property's data
         */
        public URL getBinaryCacheURL(String key, Object context) {
            // Resolves the key through BinaryCache, not through the scope's property map.
            return BinaryCache.getURL(key, (PropertyScope)context);
        }        
    }
    
    /**
     * Enables debugging output of property access via the
     * "com.privavik.pulse.client.debug.properties" system property.
     */
    private static final boolean DEBUG = "true".equals(System.getProperty("com.privavik.pulse.client.debug.properties", "false")); //$NON-NLS-1$
    
    /**
     * Prints a timestamped line only when the debug system property is "true".
     */
    private static void debug(PropertyScope scope, String key) {
        
        if (DEBUG)
            System.out.println("Property access: "
                    + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + " : " + key + " : " + scope);

        if (GATHER_STATS)
            gatherStatistics(scope, key);
    }
    
    /**
     * Hit counts are kept per name across all scopes. A name read in two scopes shows the combined
     * count under each.
     */
    public static String getCurrentPropertyUsageReport() {
        StringBuffer sb = new StringBuffer();
        Iterator<PropertyScope> it = scopeToNames.keySet().iterator();
        while (it.hasNext()) {
            PropertyScope scope = it.next();
            sb.append(scope.toString());
            sb.append('\n');
            Iterator<String> nit = scopeToNames.get(scope).iterator();
            while (nit.hasNext()) {
                String name = nit.next();
                int count = nameHitCounts.get(name).intValue();
                sb.append("   " + name + ": " + count);
                sb.append('\n');
            }
        }
        return sb.toString();
    }
    
    private static void gatherStatistics(PropertyScope scope, String name) {
        
        if (!GATHER_STATS)
            return;
        
        Set<String> names = scopeToNames.get(scope);        
        if (names == null) {
            // Natural string order, so the report lists names alphabetically.
            names = new TreeSet<String>(new Comparator<String>() {
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            scopeToNames.put(scope, names);
        }
        names.add(name);
        
        int hitCount = 0;
        if (nameHitCounts.containsKey(name))
            hitCount = nameHitCounts.get(name).intValue();
        nameHitCounts.put(name, hitCount + 1);
    }
    
    /**
     * The name is lower-cased like every stored key. Returns null when the property is absent.
     */
    public static Date getModifiedOn(String name, PropertyScope scope) {
        
        debug(scope, name);
        
        Map properties = getProperties(scope);
        
        if (properties == null)
            return null;

        Property prop = (Property)properties.get(name.toLowerCase());
        
        if (prop == null)
            return null;
        
        return prop.getModifiedOn();
    }

    public static String getLanguage() {
        return language;
    }

    /**
     * Lower-cased to match the lower-cased keys the suffixes are appended to. null turns off
     * suffix lookups. Nothing is reloaded, because the language is applied at lookup time.
     */
    public static void setLanguage(String languageString) {
        if (languageString != null)
            languageString = languageString.toLowerCase();
        PropertyServices.language = languageString;
    }
    
    /**
     * Already cached scopes stay in use. Only scopes loaded afterwards skip the server.
     */
    public static void disableServerAccess() {
        PropertyServices.serverAccess = false;
    }
    
    /**
     * Both caches are cleared so every scope is fetched again, including scopes cached empty after
     * a failure.
     */
    public static void enableServerAccess() {
        PropertyServices.serverAccess = true;
        synchronized (cache) {
            PropertyServices.cache.clear();
            PropertyServices.definedKeysCache.clear();
        }
    }

    public static boolean loadPropertiesForScope(PropertyScope scope) {

        synchronized (cache) {
            Map<String, Property<?>> properties = cache.get(scope);
            if (properties != null)
                return true;
        }

        /*
         * might need to retrieve new properties for this scope from the server
         * or from local disk cache
         */
        Map<String, Property<?>> properties = null;
        synchronized (getFetchLock(scope)) {
            
            /*
             * double check the cache
             */
            synchronized (cache) {
                properties = cache.get(scope);
                if (properties != null)
                    return true;
            }

            try {
                
                /*
                 * attempt multiple times to reach the server on a blocking load
                 */
                int maxAttempts = 3;
                
                /*
                 * If we have a snapshot, just attempt once and use snapshot if
                 * not successful
                 */
                CachedProperties cached = PropertyCache.getDefault().readProperties(scope);
                // With a snapshot on disk there is one attempt only: fetchProperties then returns
                // the snapshot when the server does not answer.
                if (cached != null)
                    maxAttempts = 1;
                
                getLogger().log(Level.INFO, "Attempting to retrieve properties for scope {0} from server in {1} attempts; has on-disk cache? {2}", new Object[] { scope, maxAttempts, cached != null });
                
                boolean success = false;
                // The flag passed as strict is evaluated after the decrement. With three attempts
                // the calls run strict, strict, then non-strict, so only the last attempt may fall
                // back to the snapshot. With a snapshot there is a single non-strict attempt.
                while (maxAttempts-- > 0) {
                    
                    /*
                     * explicit update required; if we cannot connect to the PPC
                     * (Pulse Platform Client) or if the PPC has already sent this
                     * version of the properties they will be taken from cache
                     */
                    properties = fetchProperties(scope, maxAttempts > 0);
                    if (properties != null) {
                        success = true;
                        break;
                    }
                }
                        
                if (!success) {
                
                    // if server access is enabled we should always be able to
                    // retrieve properties
                    getLogger().log(
                            Level.INFO,
                            "No explicit error, but unable to read properties from server for " + scope);
                    
                    // Nothing is stored in the cache on this path, so a later call retries the
                    // load. getProperties instead caches an empty map on failure.
                    return false;
                }
                else
                    getLogger().log(Level.INFO, "Successfully retrieve properties for scope {0} from server", scope);
                
            } catch (Exception e) {
                // An exception ends the attempts. Loading then continues with an empty map, the
                // scope is cached with only host and bundled entries, and true is returned.
                getLogger().log(Level.INFO, "Unable to read properties from server for " + scope, e);
            }

            if (properties == null)
                properties = new HashMap<String, Property<?>>();
            
            Set<String> keys = new HashSet<String>(properties.keySet());
            
            /*
             * install any overrides for the client we may want to inject at this
             * point without contaminating the server's property set
             */
            insertHostLevelProperties(properties);
            
            insertBundledProperties(properties);
            
            synchronized (cache) {
                cache.put(scope, properties);
                definedKeysCache.put(scope, keys);
            }

            return true;
        }
    }

}
