<?xml version="1.0" encoding="UTF-8"?>
<!-- Receipt for the fop driver (setting xsl:): <data clientsumma summa paymentType tax><line n text [summ dep]/></data> to XSL-FO -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:template match="/data">
    <fo:root font-family="DejaVu Sans Mono" font-size="9pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="check" page-width="80mm" page-height="150mm" margin="5mm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="check">
        <fo:flow flow-name="xsl-region-body">
          <fo:block text-align="center" font-size="11pt" space-after="3mm">КАССОВЫЙ ЧЕК</fo:block>
          <xsl:for-each select="line">
            <xsl:choose>
              <xsl:when test="@summ"><fo:block text-align-last="justify"><xsl:value-of select="@text"/><fo:leader leader-pattern="dots"/><xsl:value-of select="@summ"/></fo:block></xsl:when>
              <xsl:otherwise><fo:block><xsl:value-of select="@text"/></fo:block></xsl:otherwise>
            </xsl:choose>
          </xsl:for-each>
          <fo:block text-align-last="justify" space-before="3mm">ИТОГ<fo:leader leader-pattern="space"/><xsl:value-of select="@summa"/></fo:block>
          <fo:block text-align-last="justify">Внесено<fo:leader leader-pattern="space"/><xsl:value-of select="@clientsumma"/></fo:block>
          <fo:block text-align-last="justify">Сдача<fo:leader leader-pattern="space"/><xsl:value-of select="format-number(@clientsumma - @summa, '0.00')"/></fo:block>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
