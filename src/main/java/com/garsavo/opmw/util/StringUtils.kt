/*
 * Holds string helpers in a companion object, using @JvmStatic so Java code can call the functions
 * as static methods on StringUtils. Two members only return fixed text: a PEM certificate and a
 * block of JavaScript for a web page. The other three each build a new string from their
 * arguments: they join a list, strip characters outside ASCII after Unicode compatibility
 * decomposition, and reduce a file name to dots and identifier characters. No state is shared
 * between them, and none of them calls another, so call order does not matter.
 */
package com.garsavo.opmw.util

import java.text.Normalizer

/**
 * The class declares nothing of its own. Every member lives in the companion object, so callers
 * never need an instance.
 */
class StringUtils {

    companion object {

        /**
         * This is a PEM certificate kept as a raw string with no trimIndent. The BEGIN and END
         * lines, the base64 line breaks and the lines starting at column zero are all part of the
         * text a PEM reader receives. Indenting or reflowing the literal changes that text.
         * It is the certificate of the key in R.raw.simpleselfkey (the local HTTPS server's).
         */
        val simpleselfkeyCert = """-----BEGIN CERTIFICATE-----
MIIDVDCCAjygAwIBAgIJAJZMavznkxOaMA0GCSqGSIb3DQEBCwUAMEkxCzAJBgNV
BAYTAlVTMQ4wDAYDVQQKEwVMb2NhbDEWMBQGA1UECxMNQ291cnNlIHBsYXllcjES
MBAGA1UEAxMJbG9jYWxob3N0MCAXDTI2MTIxNzAyNDIwOFoYDzIxMjYxMTIzMDI0
MjA4WjBJMQswCQYDVQQGEwJVUzEOMAwGA1UEChMFTG9jYWwxFjAUBgNVBAsTDUNv
dXJzZSBwbGF5ZXIxEjAQBgNVBAMTCWxvY2FsaG9zdDCCASIwDQYJKoZIhvcNAQEB
BQADggEPADCCAQoCggEBANPDVhCT0nCc66asiDN3XMU6ygJJ1xHDpkFz+f6VRERW
NJhIiZabTovWTcdeubY9Um5dJDYPIr7yQsehTGKVEWENO3RDmQbVkrSs8gajztCC
+gos+CYLSVI1uoNGYnFgqDXeY7vykReLNFtt5cCZTqJEo8LSUscKOgAhm4WDUVbq
WIlNuIK0UvpNZ8icGbJYkiePU+fcPx/vPndc2vf/JRGKymEFmw3a+bfIFrN/S2Uz
crHpkqVuDQeyeC7U2NvSQGXMPm8lT0OrQVHyscwSybJAvDluV9W+ogwg9Hvp0tD6
x4gzRtNEg93DsHA6CfPUzxB9vKLf0gZwV0VHkllyvPECAwEAAaM9MDswHQYDVR0O
BBYEFMDesT3wCtl3fxIA+R4qpkAdHW05MBoGA1UdEQQTMBGCCWxvY2FsaG9zdIcE
fwAAATANBgkqhkiG9w0BAQsFAAOCAQEAQrCWOQnmJKcxN3ETTr+z1MMaQJPW3Z/o
UHMOXyhss6fHcUpfMKR9rxdN6VW6qL6U80lsHgL2cpJY1svAj2nkkNUE5tQvZoFp
23w4x9WPNpPcE+PhJIcBLdmOiw9cA2vfuQjqLD0CgxovUcbKBI7kxokGr+44aN7C
Jpii+Zj9G2iCDmlEgIHbB17bvOcZ6in89iI+2oRjV8kL1Xn8vp/XIQPc0x0Xb50d
TpKAy5xYEU8CGEgydts9PG9/RyUTPENWxSUsKT+VoJQ6DtGEL12Z+i1dqscpupWx
/pO022sCeImae3kUKY2LQe4fe+v82/tCyKrVglRiesW9TJ1+irxFQw==
-----END CERTIFICATE-----"""

        /**
         * JavaScript injected into web content that keeps the page and its iframes
         * from handling unload and beforeunload events.
         */
        @JvmStatic
        fun checkFrameCode(): String {
            // The page runs the script top to bottom. It first calls checkFrames(window) so that
            // listeners are attached before load. It then replaces
            // Window.prototype.addEventListener with a wrapper that silently drops unload and
            // beforeunload registrations and forwards every other type to the saved original. On
            // DOMContentLoaded it repeats the per-iframe work for each iframe in the document.
            // checkFrames recurses: for each iframe it clears onbeforeunload and onunload, strips
            // the body attributes, adds cancelling listeners and patches that frame's Window
            // prototype. It then calls itself on the frame immediately and again when the frame's
            // content loads.
            var content = """            window.addEventListener("orientationchange", function() {
                window.document.getElementById("main").style.display = "none";
                setTimeout(function(){window.document.getElementById("main").style.display = "block";}, 100);
            });

            let config = { attributes: true, childList: true }
            let callback = function(mutationsList) {
                console.log("Mutation detected", mutationsList);
              for(const mutation of mutationsList) {
                if (mutation.type === 'attributes' && mutation.attributeName === 'src') {
                    console.log(mutation);
                    mutation.target.addEventListener('DOMContentLoaded', function (data) {
                        checkFrames(mutation.target);
                    });
                    return true;
                }
              }
            }


            function checkFrames(thisFrame) {
                try {
                    console.log("Checking whether this frame has additional iframes: ",thisFrame);
                    // see if this frame has any other iframes
                    
                        try {
                            let observer = new MutationObserver(callback);
                            observer.observe(thisFrame, config);
                        } catch (err) {
                            console.log(err);
                        }
                        
//                    var f = thisFrame.EventTarget.prototype.addEventListener;
//                    thisFrame.EventTarget.prototype.addEventListener = function(type, fn, capture) {
//                        this.f = f;
//                        if (type === "beforeunload" || type === "unload") {
//                                console.log("Stopped frame from adding an on" + type + " event");
//                            return;
//                        }
//                        this.f(type, fn, capture);
//                        console.log('Added Event Listener: on' + type);
//                    }
                    
                    thisFrame.addEventListener('unload', function(event) {
                        //console.log('Stopped event unload checkFrames');
                        event.stopPropagation();
                        event.stopImmediatePropagation();
                        event.preventDefault();
                        event.returnValue = "";
                        event.cancelBubble=true;
                    });
                    thisFrame.addEventListener('beforeunload', function(event) {
                        //console.log('Stopped event beforeunload from checkFrames');
                        event.stopPropagation();
                        event.stopImmediatePropagation();
                        event.preventDefault();
                        event.returnValue = "";
                        event.cancelBubble=true;
                    });
                
                    var iframes;
                    if (thisFrame.document == undefined && thisFrame.contentDocument != undefined) {
                        iframes = thisFrame.contentDocument.getElementsByTagName("iframe");
                        
                    } else {
                        try {
                            iframes = thisFrame.document.getElementsByTagName("iframe");                                                    
                        } catch (error) {
                          console.log(error);
                        }
                    }
                    [...iframes].forEach( (frm) => {
                        console.log("The frame is", frm.contentWindow.location.href, frm.contentWindow.onbeforeunload, frm.contentWindow.onunload);

//                        var f = frm.EventTarget.prototype.addEventListener;
//                        frm.EventTarget.prototype.addEventListener = function(type, fn, capture) {
//                            this.f = f;
//                            if (type === "beforeunload" || type === "unload") {
//                                console.log("Stopped frame from adding an on" + type + " event");
//                                return;
//                            }
//                            this.f(type, fn, capture);
//                            console.log('Added Event Listener: on' + type);
//                        }

                        try {
                            let observer = new MutationObserver(callback);
                            observer.observe(frm, config);
                        } catch (exception) {
                            console.error(exception);
                        }

                        if (frm.contentWindow.onbeforeunload != undefined) {
                            frm.contentWindow.onbeforeunload = undefined;
                        }
                        if (frm.contentWindow.onunload != undefined) {
                            frm.contentWindow.onunload = undefined;
                        }
                
                        var body = frm.contentWindow.document.getElementsByTagName("body")[0];
                        if (body != undefined) {
                            body.removeAttribute("onunload");
                            body.removeAttribute("onbeforeunload");
                        }
                        frm.addEventListener('DOMContentLoaded', function (data) {
                            checkFrames(data.currentTarget);
                        });
                        frm.contentWindow.addEventListener('unload', function(event) {
                            //console.log('Stopped event unload from event added from inner frame load');
                            event.stopPropagation();
                            event.stopImmediatePropagation();
                            event.preventDefault();
                            event.returnValue = "";
                            event.cancelBubble=true;
                        });
                        frm.contentWindow.addEventListener('beforeunload', function(event) {
                            //console.log('Stopped event beforeunload from event added from inner frame load');
                            event.stopPropagation();
                            event.stopImmediatePropagation();
                            event.preventDefault();
                            event.returnValue = ""; // Chrome requires return value to be set
                            event.cancelBubble=true;
                        },
                        true // useCapture=true 
                        );
                        let frameBase = frm.contentWindow.Window.prototype.addEventListener;
                        frm.contentWindow.Window.prototype.addEventListener = function(event) {
                            if (event == "unload" || event == "beforeunload") {
                                console.log("Suppressed event",event, arguments);
                                return true;
                            } else {
                                //console.log("Observed event",event, arguments);
                                return frameBase.apply(this, arguments);
                            }
                        };
                
                        // see if this iframe has any other frames as soon as its contents load
                        frm.contentWindow.addEventListener('DOMContentLoaded', function (data) {
                        console.log('Frame contents have loaded. Checking whether there are other iframes',data.srcElement.URL,'loaded');
                            checkFrames(frm);
                        });
                        checkFrames(frm);
                    });
             
                } catch (err) {
                    console.log(err);
                }

            }
            
            // call it immediately as well so we attach listeners before the load event is called
            checkFrames(window);
            
            // suppress onunload and onbeforeunload events March 2018 to deal with
            // changes to the Android webview suddenly sending this event
            var base = window.addEventListener;
            Window.prototype.addEventListener = function(event) {
                if (event == "unload" || event == "beforeunload") {
                    console.log("Suppressed event",event, arguments);
                    return true;
                } else {
                    //console.log("Observed event",event, arguments);
                    return base.apply(this, arguments);
                }
            };

//            var f = EventTarget.prototype.addEventListener;
//            EventTarget.prototype.addEventListener = function(type, fn, capture) {
//                this.f = f;
//                if (type === "beforeunload" || type === "unload") {
//                    console.log("Stopped frame from adding an on" + type + " event");
//                    return;
//                }
//                this.f(type, fn, capture);
//                console.log('Added Event Listener: on' + type);
//            }
            
            window.addEventListener('DOMContentLoaded', function(d) {
                console.log("All resources finished loading!", d);
                
                
                new MutationObserver(function(mutations) {
                  mutations.some(function(mutation) {
                  console.log("We have a mutation!",mutation);
                    if (mutation.type === 'attributes' && mutation.attributeName === 'src') {
                      console.log(mutation);
                      console.log('Old src: ', mutation.oldValue);
                      console.log('New src: ', mutation.target.src);
                      return true;
                    }

                    return false;
                  });
                }).observe(document.body, {
                  attributes: true,
//                  attributeFilter: ['src'],
                  attributeOldValue: true,
                  characterData: true,
                  characterDataOldValue: true,
                  childList: true,
                  subtree: true
                });
                
                [...document.getElementsByTagName("iframe")].forEach( (frm) => {
                
                    try {
//                        var f = frm.contentWindow.EventTarget.prototype.addEventListener;
//                        frm.contentWindow.EventTarget.prototype.addEventListener = function(type, fn, capture) {
//                            this.f = f;
//                            if (type === "beforeunload" || type === "unload") {
//                                console.log("Stopped frame from adding an on" + type + " event");
//                                return;
//                            }
//                            this.f(type, fn, capture);
//                            console.log('Added Event Listener: on' + type);
//                        }
                        
                        //console.log("The frame is",frm.contentWindow.location.href, frm.contentWindow.onbeforeunload, frm.contentWindow.onunload, frm.contentWindow.onload, frm.contentWindow);
                        if (frm.contentWindow.onbeforeunload != undefined) {
                            frm.contentWindow.onbeforeunload = undefined;
                        }
                        if (frm.contentWindow.onunload != undefined) {
                            frm.contentWindow.onunload = undefined;
                        }
                        frm.addEventListener('DOMContentLoaded', function (data) {
                            checkFrames(frm.contentWindow);
                        });
                        var body = frm.contentWindow.document.getElementsByTagName("body")[0];
                        if (body != undefined) {
                            body.removeAttribute("onunload");
                            body.removeAttribute("onbeforeunload");
                        }
                        frm.contentWindow.addEventListener('unload', function(event) {
                            //console.log('Stopped event unload from event inserted at top-level window load');
                            event.stopPropagation();
                            event.stopImmediatePropagation();
                            event.preventDefault();
                            event.returnValue = "";
                            event.cancelBubble=true;
                        });
                        frm.contentWindow.addEventListener('beforeunload', function(event) {
                            //console.log('Stopped event beforeunload from event inserted at top-level window load');
                            event.stopPropagation();
                            event.stopImmediatePropagation();
                            event.preventDefault();
                            event.returnValue = "";
                            event.cancelBubble=true;
                        },
                        true // useCapture=true 
                        );
                        frm.contentWindow.Window.prototype.addEventListener = function(event) {
                            if (event == "unload" || event == "beforeunload") {
                                console.log("Suppressed event",event, arguments);
                                return true;
                            } else {
                                //console.log("Observed event",event, arguments);
                                return base.apply(this, arguments);
                            }
                        };
                        
                    } catch (err) {
                        console.log(err);
                    }
                        
                    checkFrames(frm);
                    
                });
            });
            
            </script>"""
            // The returned text is the raw literal as written, with its leading indentation kept,
            // and each call builds the same string. The literal contains no '$', so Kotlin
            // interpolates nothing. Adding '$' followed by a name to the JavaScript would make
            // Kotlin substitute a value. Inside checkFrames, one try wraps the whole forEach, so
            // an exception from one iframe ends the loop for its remaining siblings. In the
            // DOMContentLoaded loop the try is per iframe, so a failing frame skips only its own
            // setup, and checkFrames(frm) still runs afterwards. The document-body
            // MutationObserver only logs src changes. The orientationchange handler expects an
            // element with id main.
            return content;
        }


        /**
         * Joins with no prefix, suffix or escaping. ["a", "b", "c"] with ", " gives "a, b, c". A
         * single element comes back without any delimiter, and an empty list gives an empty
         * string.
         */
        @JvmStatic
        fun joinArrayToString(a: List<String>, delimiter: String) : String {
            // An element that itself contains the delimiter cannot be told apart from two elements
            // once joined, so the result cannot always be split back into the same list.
            return a.joinToString (separator = delimiter)
        }

        /**
         * Works in two steps: decompose, then delete everything outside ASCII. For example, "é"
         * becomes "e" plus a combining acute accent, and the accent is then removed, leaving "e".
         * Characters with no ASCII decomposition, such as "ß", Greek or CJK letters, disappear
         * entirely. The output can therefore be shorter than the input, or empty.
         */
        @JvmStatic
        fun removeAccents(input: String): String {
            // NFKD rather than NFD also applies compatibility mappings, so the "ﬁ" ligature
            // becomes "fi" and full-width Latin letters become their ASCII forms before the filter
            // runs.
            val temp: String = Normalizer.normalize(input, Normalizer.Form.NFKD)
            // \p{ASCII} is the Java regex class for code points 0 through 127, and the negated
            // class matches every other character, each of which is replaced with nothing. The
            // regex is compiled anew on every call.
            return "[^\\p{ASCII}]".toRegex().replace(temp, "")
        }

        /** Keeps only dots and characters allowed in Java identifiers. */
        @JvmStatic
        fun sanitizeFileName(fileName: String): String {
            // Characters are copied one at a time in their original order. Nothing is replaced or
            // inserted, so the output is never longer than the input.
            val fileNameSanitized = StringBuilder()
            // len is an index into fileName, not a length. An empty name skips the loop and yields
            // an empty string.
            for (len in fileName.indices) {
                // This reads one UTF-16 char at a time. A character outside the Basic Multilingual
                // Plane, such as an emoji, arrives as two surrogate chars that each fail the test
                // below, so it is dropped.
                val c = fileName[len]
                // isJavaIdentifierPart accepts letters in any script, digits, '_', currency
                // symbols such as '$', combining marks and identifier-ignorable control
                // characters. It rejects spaces, '/', '\\', '-', ':' and most other punctuation.
                // So "my report-v2.pdf" becomes "myreportv2.pdf", and "../a" becomes "..a",
                // because dots are always kept.
                if (c == '.' || Character.isJavaIdentifierPart(c)) {
                    fileNameSanitized.append(c)
                }
            }
            // The filter may leave only dots or nothing at all, for example "///" gives "", so
            // callers receive whatever survives, with no fallback name.
            return fileNameSanitized.toString()
        }
    }
}
