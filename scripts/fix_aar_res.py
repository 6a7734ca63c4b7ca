"""Makes an AAR's res/ folder readable by Debian's aapt (aapt1): <id name> becomes
<item type="id">, an attribute listed twice in one declare-styleable is kept once, and a layout's
forward @id reference becomes @+id; a declare-styleable gives no format to an android: attribute."""
import os, re, sys

for root, _, files in os.walk(sys.argv[1]):
    for name in files:
        if not name.endswith('.xml'):
            continue
        path = os.path.join(root, name)
        text = original = open(path, encoding='utf-8').read()
        if '/values' in root:
            text = re.sub(r'<id name="([^"]*)"\s*(/>|>[^<]*</id>)', r'<item type="id" name="\1"/>', text)

            def dedupe(match):
                seen = set()
                def keep(attr):
                    key = attr.group(1)
                    if key in seen:
                        return ''
                    seen.add(key)
                    return attr.group(0)
                return re.sub(r'<attr name="([^"]*)"\s*/>', keep, match.group(0))
            text = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"/>', r'<attr name="\1"/>', text)
        elif '/layout' in root:
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            open(path, 'w', encoding='utf-8').write(text)
