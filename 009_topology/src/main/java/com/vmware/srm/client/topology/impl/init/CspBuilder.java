package com.vmware.srm.client.topology.impl.init;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to compose content-security-policy header
 */
public class CspBuilder {

   private static final String DEFAULT_SRC = "default-src";
   private static final String SCRIPT_SRC = "script-src";
   private static final String STYLE_SRC = "style-src";
   private static final String IMG_SRC = "img-src";
   private static final String FONT_SRC = "font-src";
   private static final String MEDIA_SRC = "media-src";
   private static final String CONNECT_SRC = "connect-src";
   private static final String FRAME_SRC = "frame-src";
   private static final String OBJECT_SRC = "object-src";

   /**
    * Encapsulates configuration for a <b>src</b> header field
    */

   public static class SrcWrapper {

      /**
       * CSP keywords must be single-quoted; scheme sources such as "data:" and "https:" are not.
       */
      private static final String UNSAFE_INLINE = "\'unsafe-inline\'";
      private static final String UNSAFE_EVAL = "\'unsafe-eval\'";
      private static final String SELF = "\'self\'";
      private static final String NONE = "\'none\'";
      private static final String DATA = "data:";

      private static final String HTTPS = "https:";
      private static final String WSS = "wss:";

      private static final String DELIMITER = " ";
      private static final String TERMINATOR = ";";

      private final Set<String> srcEntries = new HashSet<>();
      private final String name;

      SrcWrapper(String name) {
         this.name = name;
      }

      /**
       * Includes the <b>src</b> header field
       *
       * @param entry {@link String} to include in <b>src</b> header field
       * @return {@link SrcWrapper}
       */
      public SrcWrapper include(String entry) {
         srcEntries.add(entry);
         return this;
      }

      /** Shortcut for including unsafe-inline */
      public SrcWrapper includeUnsafeInline() {
         return include(UNSAFE_INLINE);
      }

      /** Shortcut for including unsafe-eval */
      public SrcWrapper includeUnsafeEval() {
         return include(UNSAFE_EVAL);
      }

      /** Shortcut for including self */
      public SrcWrapper includeSelf() {
         return include(SELF);
      }

      /** Shortcut for including none */
      public SrcWrapper includeNone() {
         return include(NONE);
      }

      /** Shortcut for including data */
      public SrcWrapper includeData() {
         return include(DATA);
      }

      /** Shortcut for including https */
      public SrcWrapper includeHttps() {
         return include(HTTPS);
      }

      /** Shortcut for including wss */
      public SrcWrapper includeWss() {
         return include(WSS);
      }

      /**
       * Assembles key-value from delimited entries
       *
       * @return {@link String} delimited entry
       */
      public String build() {
         StringBuilder builder = new StringBuilder();
         builder.append(name).append(DELIMITER);
         srcEntries.forEach(entry -> builder.append(entry).append(DELIMITER));
         builder.append(TERMINATOR).append(DELIMITER);
         return builder.toString();
      }
   }


   private final SrcWrapper _defaultSrcEntries = new SrcWrapper(DEFAULT_SRC);
   private final SrcWrapper _scriptSrcEntries = new SrcWrapper(SCRIPT_SRC);
   private final SrcWrapper _styleSrcEntries = new SrcWrapper(STYLE_SRC);
   private final SrcWrapper _imgSrcEntries = new SrcWrapper(IMG_SRC);
   private final SrcWrapper _fontSrcEntries = new SrcWrapper(FONT_SRC);
   private final SrcWrapper _mediaSrcEntries = new SrcWrapper(MEDIA_SRC);
   private final SrcWrapper _connectSrcEntries = new SrcWrapper(CONNECT_SRC);
   private final SrcWrapper _frameSrcEntries = new SrcWrapper(FRAME_SRC);
   private final SrcWrapper _objectSrcEntries = new SrcWrapper(OBJECT_SRC);

   private final List<SrcWrapper> _wrappers = new ArrayList<>();

   /**
    * Insertion order here fixes the order of directives in the built header.
    */
   public CspBuilder() {
      _wrappers.add(_defaultSrcEntries);
      _wrappers.add(_scriptSrcEntries);
      _wrappers.add(_styleSrcEntries);
      _wrappers.add(_imgSrcEntries);
      _wrappers.add(_fontSrcEntries);
      _wrappers.add(_mediaSrcEntries);
      _wrappers.add(_connectSrcEntries);
      _wrappers.add(_frameSrcEntries);
      _wrappers.add(_objectSrcEntries);
   }

   /**
    * Returns the <b>default-src</b> header field
    *
    * @return {@link SrcWrapper}
    */
   public SrcWrapper defaultSrc() {
      return _defaultSrcEntries;
   }

   /**
    * Returns the <b>script-src</b> header field
    *
    * @return {@link SrcWrapper}
    */
   public SrcWrapper scriptSrc() {
      return _scriptSrcEntries;
   }

   /**
    * Returns the <b>style-src</b> header field
    *
    * @return {@link SrcWrapper}
    */
   public SrcWrapper styleSrc() {
      return _styleSrcEntries;
   }

   /**
    * Returns the <b>img-src</b> header field
    *
    * @return {@link SrcWrapper}
    */
   public SrcWrapper imgSrc() {
      return _imgSrcEntries;
   }

   /**
    * Returns the <b>font-src</b> header field
    *
    * @return {@link SrcWrapper}
    */
   public SrcWrapper fontSrc() {
      return _fontSrcEntries;
   }

   /**
    * Returns the <b>media-src</b> header field
    *
    * @return {@link SrcWrapper}
    */
   public SrcWrapper mediaSrc() {
      return _mediaSrcEntries;
   }

   /**
    * Returns the <b>connect-src</b> header field
    *
    * @return {@link SrcWrapper}
    */
   public SrcWrapper connectSrc() {
      return _connectSrcEntries;
   }

   /**
    * Returns the <b>frame-src</b> header field
    *
    * @return {@link SrcWrapper}
    */
   public SrcWrapper frameSrc() {
      return _frameSrcEntries;
   }

   /**
    * Returns the <b>object-src</b> header field
    *
    * @return {@link SrcWrapper}
    */
   public SrcWrapper objectSrc() {
      return _objectSrcEntries;
   }

   /**
    * Concatenates every directive, including empty ones, so the result always ends with "; ". Each
    * accessor returns the live wrapper, so includes made after a build show up in the next build.
    */
   public String build() {
      StringBuilder builder = new StringBuilder();
      _wrappers.stream()
               .map(SrcWrapper::build)
               .forEach(builder::append);

      return builder.toString();
   }
}
