/*
 * Classifies an X509 certificate by its validity window and records its SHA-256 thumbprint. The
 * constructor delegates to setStatus, which reads the notBefore and notAfter dates, computes the
 * thumbprint and then sets the status against the current time, also flagging certificates that
 * expire within a fixed warning window; the getters only return what that call stored, and isBad
 * folds the status into a single pass or fail answer.
 */
package com.vmware.srm.client.topology.client.view.certificate;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.impl.utils.Exceptions;
import com.vmware.srm.client.topology.impl.utils.L10N;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates certificate validity information
 */
public class CertificateValidityInfo
{

   private Status _status = Status.Valid;
   private Date _validFrom;
   private Date _validTo;
   private String _thumbprint;
   private RuntimeException _error;

   public static enum Status
   {
      Valid, AboutToExpire, Expired, NotYetValid, Error;
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(CertificateValidityInfo.class);

   private static final String SHA256 = "SHA-256";
   /**
    * Days before notAfter at which a still valid certificate is reported as AboutToExpire.
    */
   private static final int CERT_WARN_DAYS = 14;

   public CertificateValidityInfo(X509Certificate certificate)
   {
      setStatus(certificate);
   }

   public Status getStatus()
   {
      return _status;
   }

   public void setStatus(X509Certificate certificate)
   {
      Validate.notNull(certificate, "certificate");
      // Takes the current moment and, from the same calendar, the moment CERT_WARN_DAYS later in
      // the default time zone.
      Calendar cal = Calendar.getInstance();
      Date now = cal.getTime();
      cal.add(Calendar.DATE, CERT_WARN_DAYS);
      Date checkDate = cal.getTime();

      _validFrom = certificate.getNotBefore();
      _validTo = certificate.getNotAfter();
      if (_validFrom == null || _validTo == null) {
         _status = Status.Error;
         _error = Exceptions.getRuntimeException(new CertificateException(L10N.localize("certificate.validity.error")));
      }

      // When the thumbprint cannot be computed the status stays Error with the cause kept in
      // _error, and the date check below is skipped.
      try {
         _thumbprint = getCertificateThumbprint(certificate);
      } catch (Exception ex) {
         LOGGER.warn("Error occurred when reading certificate info", ex);
         _status = Status.Error;
         _error = Exceptions.getRuntimeException(ex);
         return;
      }

      setStatusForDate(now);
      // Example: with notAfter ten days from now, now plus 14 days is after it, so a Valid
      // certificate becomes AboutToExpire; with notAfter twenty days away it stays Valid.
      if (_status == Status.Valid && checkDate.after(_validTo)) {
         _status = Status.AboutToExpire;
      }
   }

   public Date getValidFrom()
   {
      return _validFrom;
   }

   public Date getValidTo()
   {
      return _validTo;
   }

   public String getThumbprint()
   {
      return _thumbprint;
   }

   public RuntimeException getError()
   {
      return _error;
   }

   /**
    * True for Expired, NotYetValid and Error; an AboutToExpire certificate is still usable.
    */
   public boolean isBad()
   {
      return !(_status == Status.Valid || _status == Status.AboutToExpire);
   }

   /**
    * Comparisons are strict, so a check date equal to either bound counts as Valid.
    */
   private void setStatusForDate(Date checkDate)
   {
      if (checkDate.before(_validFrom)) {
         _status = Status.NotYetValid;
      } else if (checkDate.after(_validTo)) {
         _status = Status.Expired;
      } else {
         _status = Status.Valid;
      }
   }

   private String getCertificateThumbprint(X509Certificate cert) throws GeneralSecurityException
   {
      return SslUtil.computeCertificateThumbprint(cert, SHA256);
   }

   @Override
   public String toString()
   {
      return "CertificateValidityInfo {" +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_status = ", _status), false) + "," +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_validFrom = ", _validFrom), false) + "," +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_validTo = ", _validTo), false) + "," +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_thumbprint = ", _thumbprint), false) + "," +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_error = ", _error), false) + "\n" +
         "}";
   }
}
