<div class="progressbar"><div class="progressbar_value" style="width:{$progress}%;"></div></div>
