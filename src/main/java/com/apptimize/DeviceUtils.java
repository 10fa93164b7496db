/*
 * Gathers device, process and app-package facts for the SDK and caches the ones that do not change
 * while the process runs. A static initializer first builds a table of 36 string constants; every
 * later preference key, JSON key, log message and comparison value is read from that table by
 * index. The signature check result and the CPU ABI are each worked out once, on first call, and
 * then kept in static fields. The ABI predicates all go through getCpuAbi, and runVerification
 * blocks the caller until a pooled VerificationTask has finished.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils
{
    /**
     * Table of constants filled by the static initializer, with index i holding the decoded form
     * of encoded entry i; methods read it only by fixed index, so reordering entries changes what
     * each call site reads.
     */
    static final String[] strings;
    public static final String TAG;
    private static String cpuAbi;
    /**
     * Cached result of checkSignature; null means not yet computed, and isSignatureValid guards it
     * with the class lock.
     */
    private static Boolean signatureValid;
    /**
     * Set of three table entries that must all appear among the split pieces of a signing
     * certificate's subject name for checkSignature to accept it.
     */
    private static final Set<String> requiredCertTokens;
    
    static {
        // Encoded literals, decoded in place with a rotating five-value XOR key
        final String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        final String[] array = new String[36];
        // Each character is XORed with one of five values chosen by its position modulo 5, so
        // characters 0 and 5 use the same value; XOR is its own inverse, so applying the same
        // cycle again restores the input.
        for (int index = 0; index < encoded.length; ++index) {
            final char[] chars = encoded[index].toCharArray();
            for (int n3 = 0; n3 < chars.length; ++n3) {
                int n6;
                switch (n3 % 5) {
                    case 0: {
                        n6 = 109;
                        break;
                    }
                    case 1: {
                        n6 = 13;
                        break;
                    }
                    case 2: {
                        n6 = 86;
                        break;
                    }
                    case 3: {
                        n6 = 75;
                        break;
                    }
                    default: {
                        n6 = 89;
                        break;
                    }
                }
                chars[n3] = (char)(chars[n3] ^ n6);
            }
            // Interning makes equal decoded strings share one instance.
            array[index] = new String(chars).intern();
        }
        strings = array;
        TAG = DeviceUtils.class.getSimpleName();
        requiredCertTokens = new HashSet<String>(Arrays.asList(DeviceUtils.strings[35], DeviceUtils.strings[33], DeviceUtils.strings[34]));
        // Both caches start as null so the first call to isSignatureValid or getCpuAbi computes
        // the value.
        DeviceUtils.signatureValid = null;
        DeviceUtils.cpuAbi = null;
    }
    
    /**
     * Reads the value under table key 17; only when nothing is stored does it ask the store to run
     * a ValueCallback that holds the reference. The returned value is whatever the reference holds
     * once applyEdit returns, so it stays null unless the callback has set it by then.
     */
    public static String loadOrFetchStoredValue(final Context context, final ApptimizeContext configContext) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<String> atomicReference = new AtomicReference<String>(null);
        try {
            atomicReference.set(PreferenceStore.getInstance().getString(applicationContext, DeviceUtils.strings[17], null));
            if (atomicReference.get() == null) {
                // not stored yet: let the store fill the reference
                PreferenceStore.getInstance().applyEdit(applicationContext, new ValueCallback(atomicReference));
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        return atomicReference.get();
    }
    
    public static String loadStoredValue(final Context context) {
        // Reads table key 8, which is a different slot from the one loadOrFetchStoredValue reads;
        // it returns null when nothing is stored.
        return PreferenceStore.getInstance().getString(context, DeviceUtils.strings[8], null);
    }
    
    public static void storeValue(final Context context, final String userId) {
        // The key and write logic live in ValueSetter; this method only hands it to the store's
        // edit path.
        PreferenceStore.getInstance().applyEdit(context, new ValueSetter(userId));
    }
    
    public static boolean isMainThread() {
        try {
            // Compares this thread's Looper with the main one; a thread without a Looper gets null
            // from myLooper and so yields false.
            return Looper.getMainLooper() == Looper.myLooper();
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }
    
    /**
     * Synchronized so that concurrent first calls run checkSignature only once; after that every
     * caller gets the cached answer, even if the package changes.
     */
    public static synchronized boolean isSignatureValid(final Context context, final ApptimizeContext configContext) {
        try {
            if (DeviceUtils.signatureValid == null) {
                DeviceUtils.signatureValid = checkSignature(context, configContext);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        return DeviceUtils.signatureValid;
    }
    
    private static boolean checkSignature(final Context context, final ApptimizeContext configContext) {
        final boolean k = Apptimize.k;
        // debuggable applications are always accepted
        if ((context.getApplicationInfo().flags & 0x2) != 0x0) {
            return true;
        }
        final PackageInfo packageInfo;
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES, which is needed for packageInfo.signatures
            // to be populated.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
        }
        catch (PackageManager.NameNotFoundException ex) {
            // A missing package or an unavailable certificate factory makes the check fail rather
            // than throw.
            Logger.logWarningAlwaysWithError(DeviceUtils.TAG, DeviceUtils.strings[19], ex);
            return false;
        }
        final CertificateFactory instance;
        try {
            instance = CertificateFactory.getInstance(DeviceUtils.strings[21]);
        }
        catch (CertificateException ex) {
            Logger.logWarningAlwaysWithError(DeviceUtils.TAG, DeviceUtils.strings[20], ex);
            return false;
        }
        final Signature[] signatures = packageInfo.signatures;
        // Each signature is parsed as an X.509 certificate, and the first one whose subject name
        // pieces contain every required token makes the check pass.
        for (int i = 0; i < signatures.length; ++i) {
            try {
                final X509Certificate x509Certificate = (X509Certificate)instance.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
                if (new HashSet<String>(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(""))).containsAll(DeviceUtils.requiredCertTokens)) {
                    return true;
                }
                if ((packageInfo.applicationInfo.flags & 0x2) != 0x0 && configContext != null) {
                    configContext.getErrorReporter().put(StoreType.CERTIFICATE, new CertificateIssuerMap(x509Certificate));
                }
            }
            catch (CertificateException ex) {
                // A signature that cannot be parsed is logged and skipped, so the loop moves on to
                // the next one.
                Logger.logWarningWithError(DeviceUtils.TAG, DeviceUtils.strings[22], ex);
            }
            // When Apptimize.k is set, the check stops after the first signature instead of trying
            // the rest.
            if (k) {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Returns the name set in the options if there is one; otherwise it builds the model name plus
     * the first six characters of s, so model M with s "a1b2c3d4" gives "M a1b2c3".
     */
    public static String getDeviceName(final ApptimizeOptions apptimizeOptions, final String s) {
        try {
            if (apptimizeOptions.getDeviceName() != null) {
                return apptimizeOptions.getDeviceName();
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        // Throws StringIndexOutOfBoundsException if s is shorter than six characters.
        return Build.MODEL + " " + s.substring(0, 6);
    }
    
    /**
     * Builds a five-entry object: two constant values from the table, the OS release string, the
     * caller's flag b and the app version name. All keys come from the table.
     */
    public static JSONObject getDeviceInfo(final Context context, final boolean b) throws JSONException {
        final JSONObject obj = new JSONObject();
        obj.put(DeviceUtils.strings[5], DeviceUtils.strings[4]);
        obj.put(DeviceUtils.strings[3], DeviceUtils.strings[6]);
        obj.put(DeviceUtils.strings[0], Build.VERSION.RELEASE);
        obj.put(DeviceUtils.strings[2], b);
        obj.put(DeviceUtils.strings[1], getAppVersion(context));
        return obj;
    }
    
    /**
     * The ABI is cached on first call and never re-read.
     */
    public static String getCpuAbi() {
        try {
            if (DeviceUtils.cpuAbi != null) {
                return DeviceUtils.cpuAbi;
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        // Build.SUPPORTED_ABIS exists only from API 21, so older devices use Build.CPU_ABI. When
        // Apptimize.k is set, the code falls through to SUPPORTED_ABIS even below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            DeviceUtils.cpuAbi = Build.CPU_ABI;
            if (!Apptimize.k) {
                return DeviceUtils.cpuAbi;
            }
        }
        // Entry 0 of SUPPORTED_ABIS is the device's most preferred ABI.
        DeviceUtils.cpuAbi = Build.SUPPORTED_ABIS[0];
        return DeviceUtils.cpuAbi;
    }
    
    /**
     * True only when the ABI starts with table entry 31, is not exactly entry 30, and is not
     * rejected by isExcludedAbi; each test returns false as soon as it fails.
     */
    public static boolean matchesTargetAbi() {
        final String cpuAbi = getCpuAbi();
        try {
            if (!cpuAbi.startsWith(DeviceUtils.strings[31])) {
                return false;
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        try {
            if (cpuAbi.equals(DeviceUtils.strings[30])) {
                return false;
            }
        }
        catch (RuntimeException ex2) {
            throw ex2;
        }
        try {
            if (isExcludedAbi()) {
                return false;
            }
        }
        catch (RuntimeException ex3) {
            throw ex3;
        }
        return true;
    }
    
    public static boolean isExcludedAbi() {
        final String cpuAbi = getCpuAbi();
        try {
            // Excluded means an exact match with entry 10 or a prefix match with entry 9.
            if (cpuAbi.equals(DeviceUtils.strings[10]) || cpuAbi.startsWith(DeviceUtils.strings[9])) {
                return true;
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        return false;
    }
    
    public static boolean abiHasSuffix() {
        return getCpuAbi().endsWith(DeviceUtils.strings[16]);
    }
    
    public static boolean isReferenceAbi() {
        return getCpuAbi().equals(DeviceUtils.strings[18]);
    }
    
    /**
     * The identity field is first set to the empty string, so devices below API 14 get an identity
     * holding "" and are never passed to IdentityProvider.
     */
    public static DeviceIdentity createDeviceIdentity(final Context context) {
        final DeviceIdentity deviceIdentity = new DeviceIdentity();
        try {
            DeviceIdentity._access$002(deviceIdentity, "");
            if (Build.VERSION.SDK_INT < 14) {
                return deviceIdentity;
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        return IdentityProvider.provide(context, deviceIdentity);
    }
    
    public static boolean runVerification(final Context context, final String s, final DeviceIdentity deviceIdentity, final NetworkClient verificationListener, final ApptimizeContext configContext) {
        // A stored true under table key 26 skips all checks. On success the method writes key 27,
        // so the skip depends on whatever else sets key 26.
        if (PreferenceStore.getInstance().getBoolean(context, DeviceUtils.strings[26], false)) {
            Logger.logDebug(DeviceUtils.TAG, DeviceUtils.strings[28]);
            return true;
        }
        final String access$000 = DeviceIdentity._access$000(deviceIdentity);
        // The identity value must have at least 12 characters, and s must end with those first 12:
        // for identity "abcdefghijklmnop", s must end in "abcdefghijkl".
        if (access$000.length() < 12) {
            return false;
        }
        if (!s.endsWith(access$000.substring(0, 12))) {
            return false;
        }
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        // The task gets the flag, and the result is read from the flag only after get() returns.
        // That means this call blocks the current thread until the pool has run the task.
        final Future<?> submit = Threads.threadPool.submit(new VerificationTask(access$000, verificationListener, context, configContext, atomicBoolean));
        try {
            submit.get();
        }
        catch (InterruptedException ex2) {
            // The interrupt status is restored before wrapping, so callers further up can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex2);
        }
        catch (ExecutionException ex3) {
            throw new RuntimeException(ex3);
        }
        // A false flag after the task finishes logs the identity value and returns false without
        // storing anything.
        if (atomicBoolean.get()) {
            PreferenceStore.getInstance().putBoolean(context, DeviceUtils.strings[27], true);
            return true;
        }
        Logger.logError(DeviceUtils.TAG, DeviceUtils.strings[29] + access$000);
        return false;
    }
    
    public static boolean isMainProcess(final Context context) {
        try {
            // Compares the process name declared for the application with the name of the running
            // process; an empty name from getCurrentProcessName never matches a real process name,
            // so it gives false.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName.equals(getCurrentProcessName(context));
        }
        catch (PackageManager.NameNotFoundException ex) {
            Logger.logErrorAlways(DeviceUtils.TAG, DeviceUtils.strings[7]);
            return false;
        }
    }
    
    public static boolean hasForeignActivity(final Context context) {
        final boolean k = Apptimize.k;
        try {
            // Flag 1 is PackageManager.GET_ACTIVITIES; activities is null when none are declared,
            // and the loop then runs zero times.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 1);
            final ActivityInfo[] activities = packageInfo.activities;
            for (int length = activities == null ? 0 : activities.length, i = 0; i < length; ++i) {
                // True as soon as one activity runs in a process other than the application's
                // default one.
                if (!activities[i].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                if (k) {
                    return false;
                }
            }
            return false;
        }
        catch (PackageManager.NameNotFoundException ex) {
            Logger.logErrorAlways(DeviceUtils.TAG, DeviceUtils.strings[32]);
            // A package lookup failure is reported as true here, while isMainProcess reports the
            // same failure as false.
            return true;
        }
    }
    
    public static String getCurrentProcessName(final Context context) {
        final boolean k = Apptimize.k;
        // Finds the running process whose pid equals this one. A null process list, or no matching
        // pid, logs a warning and returns "".
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager)context.getSystemService(DeviceUtils.strings[15])).getRunningAppProcesses();
        try {
            if (runningAppProcesses == null) {
                Logger.logWarningAlways(DeviceUtils.TAG, DeviceUtils.strings[14]);
                return "";
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            try {
                if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                    return runningAppProcessInfo.processName;
                }
            }
            catch (RuntimeException ex2) {
                throw ex2;
            }
            // When Apptimize.k is set, only the first listed process is checked.
            if (k) {
                break;
            }
        }
        Logger.logWarningAlways(DeviceUtils.TAG, DeviceUtils.strings[13]);
        return "";
    }
    
    public static String getServiceProcessName(final Context context, final String serviceName) {
        final boolean k = Apptimize.k;
        try {
            // Flag 4 is PackageManager.GET_SERVICES; both the info and its services array are
            // null-checked before the loop.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 4);
            if (packageInfo != null && packageInfo.services != null) {
                final ServiceInfo[] services = packageInfo.services;
                for (int length = services.length, i = 0; i < length; ++i) {
                    final ServiceInfo serviceInfo = services[i];
                    // Matches on the service's full class name and returns its declared process
                    // name; no match, a failed lookup or Apptimize.k ending the loop early all
                    // give "".
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }
                    if (k) {
                        break;
                    }
                }
            }
            Logger.logWarningAlways(DeviceUtils.TAG, DeviceUtils.strings[23] + serviceName + DeviceUtils.strings[24]);
            return "";
        }
        catch (PackageManager.NameNotFoundException ex3) {
            Logger.logErrorAlways(DeviceUtils.TAG, DeviceUtils.strings[25]);
            return "";
        }
    }
    
    /**
     * Returns versionName, which may itself be null, or table entry 11 when the package cannot be
     * found.
     */
    public static String getAppVersion(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex) {
            Logger.logDebugWithError(DeviceUtils.TAG, DeviceUtils.strings[12], ex);
            return DeviceUtils.strings[11];
        }
    }
    
    public static String getDeviceDescription() {
        String manufacturer = Build.MANUFACTURER;
        // Only the first character is uppercased, so "xyz" with model M becomes "Xyz M". An empty
        // manufacturer string makes charAt(0) throw.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }
    
    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }
    
    public static boolean isExplicitlyEnabled(final Activity activity) {
        try {
            // A null activity gives false; the check sees the annotation only if it is retained at
            // runtime, and it looks at the activity's own class.
            return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }
}
